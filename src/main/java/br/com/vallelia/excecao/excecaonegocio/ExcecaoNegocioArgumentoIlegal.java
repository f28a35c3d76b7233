/*
 * Business exception for illegal arguments; its three constructors mirror ExcecaoNegocio's and add
 * nothing, so only the type sets it apart.
 */
package br.com.vallelia.excecao.excecaonegocio;

public class ExcecaoNegocioArgumentoIlegal extends ExcecaoNegocio {

	private static final long serialVersionUID = 1L;

	public ExcecaoNegocioArgumentoIlegal(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoNegocioArgumentoIlegal(String mensagem) {
		super(mensagem);
	}

	public ExcecaoNegocioArgumentoIlegal(Throwable causa) {
		super(causa);
	}

}
