/*
 * Database exception for a delete blocked by a foreign-key reference; the internal message quotes
 * the given entity class name, and the external message is a shared static text.
 */
package br.com.vallelia.excecao.excecaobanco;

public class ExcecaoBancoEntidadeReferenciada extends ExcecaoBanco {

	private static final long serialVersionUID = 1L;
	/**
	 * Static text handed as the external message to every instance, whatever class name is given.
	 */
	private static String mensagemExterna =
			"O item nÃ£o pode ser excluÃ\u00addo pois outras informaÃ§Ãµes do sistema dependem dele";

	public ExcecaoBancoEntidadeReferenciada(String nomeClasseEntidade,
			Throwable causa) {
		super(
				new StringBuilder("Entidade do tipo '")
					.append(nomeClasseEntidade)
					.append("' nÃ£o pÃ´de ser deletada, pois é referenciada por outra entidade (FK)")
					.toString(), mensagemExterna, causa);
	}
}
