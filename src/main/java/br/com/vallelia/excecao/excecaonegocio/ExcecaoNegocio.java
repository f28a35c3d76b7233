/*
 * Checked base exception for business-rule errors, built from a message, a cause, or both, each
 * passed straight to Exception.
 */
package br.com.vallelia.excecao.excecaonegocio;

public class ExcecaoNegocio extends Exception {

	private static final long serialVersionUID = 1L;

	public ExcecaoNegocio(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoNegocio(String mensagem) {
		super(mensagem);
	}

	public ExcecaoNegocio(Throwable causa) {
		super(causa);
	}

}
