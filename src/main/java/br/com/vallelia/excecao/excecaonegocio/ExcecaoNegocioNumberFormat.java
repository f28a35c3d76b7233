/*
 * Business exception for number formats; its three constructors mirror ExcecaoNegocio's and add
 * nothing, so only the type sets it apart.
 */
package br.com.vallelia.excecao.excecaonegocio;

public class ExcecaoNegocioNumberFormat extends ExcecaoNegocio {

	private static final long serialVersionUID = 1L;

	public ExcecaoNegocioNumberFormat(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoNegocioNumberFormat(String mensagem) {
		super(mensagem);
	}

	public ExcecaoNegocioNumberFormat(Throwable causa) {
		super(causa);
	}
	
}
