/*
 * Describes one sort key for DAO queries: a field name plus an ascending or descending direction,
 * created only through asc or desc because the constructor is private. An optional alias can be
 * attached later through the chainable addAlias overloads, which also set the comAlias flag. The
 * alias fields play no part in equals or hashCode.
 */
package br.com.vallelia.dao;

public final class CriterioOrdenacao {

	private String campo;
	private TipoOrdenacao tipoOrdenacao;

	private enum TipoOrdenacao {
		ASC, DESC;
	}

	private boolean comAlias = false;
	private String nomePropriedade = null;
	private String alias = null;

	private CriterioOrdenacao(String campo, TipoOrdenacao tipoOrdenacao) {
		this.campo = campo;
		this.tipoOrdenacao = tipoOrdenacao;
	}

	public static CriterioOrdenacao asc(String campo) {
		return new CriterioOrdenacao(campo, TipoOrdenacao.ASC);
	}

	public static CriterioOrdenacao desc(String campo) {
		return new CriterioOrdenacao(campo, TipoOrdenacao.DESC);
	}

	public String getCampo() {
		return campo;
	}

	public TipoOrdenacao getTipoOrdenacao() {
		return tipoOrdenacao;
	}

	public boolean isAsc() {
		if (getTipoOrdenacao() == TipoOrdenacao.ASC) {
			return true;
		}
		return false;
	}

	public boolean isDesc() {
		if (getTipoOrdenacao() == TipoOrdenacao.DESC) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the single argument as both the property name and the alias, so addAlias("x") makes
	 * getNomePropriedade and getAlias both return "x".
	 */
	public CriterioOrdenacao addAlias(String alias) {
		comAlias = true;
		nomePropriedade = alias;
		this.alias = alias;
		return this;
	}

	public CriterioOrdenacao addAlias(String nomePropriedade, String alias) {
		comAlias = true;
		this.nomePropriedade = nomePropriedade;
		this.alias = alias;
		return this;
	}

	public String getAlias() {
		return alias;
	}

	public String getNomePropriedade() {
		return nomePropriedade;
	}

	public boolean isComAlias() {
		return comAlias;
	}

	public String getOrdem() {
		if (isAsc()) {
			return "ascendente";
		} else if (isDesc()) {
			return "descendente";
		}
		return "desconhecida";
	}

	/**
	 * Two criteria are equal when their direction and field name match exactly. A null field name
	 * raises a NullPointerException, which is caught, printed and turned into false.
	 */
	@Override
	public boolean equals(Object obj) {
		CriterioOrdenacao outroCriterio;
		try {
			if (obj == null || (!(obj instanceof CriterioOrdenacao))) {
				return false;
			}
			outroCriterio = (CriterioOrdenacao) obj;
			if (this.isAsc() == outroCriterio.isAsc() && this.getCampo().equals(outroCriterio.getCampo())) {
				return true;
			} else {
				return false;
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			return false;
		}
	}

	/**
	 * Case-insensitive form of equals, so asc("Nome") matches asc("nome"). A null argument or null
	 * field name also yields false.
	 */
	public boolean equalsIgnoreCase(CriterioOrdenacao outroCriterio) {
		try {
			if (this.isAsc() == outroCriterio.isAsc()
					&& this.getCampo().equalsIgnoreCase(outroCriterio.getCampo())) {
				return true;
			} else {
				return false;
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			return false;
		}
	}

	/**
	 * Uses only direction and field name, the same two values equals compares, so equal criteria
	 * always hash alike. A null field name throws here.
	 */
	@Override
	public int hashCode() {
		return tipoOrdenacao.hashCode() * campo.hashCode();
	}
}
