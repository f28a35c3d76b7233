/*
 * Business exception for array problems; its three constructors mirror ExcecaoNegocio's and add
 * nothing, so only the type sets it apart.
 */
package br.com.vallelia.excecao.excecaonegocio;

public class ExcecaoNegocioArray extends ExcecaoNegocio {

	private static final long serialVersionUID = 1L;

	public ExcecaoNegocioArray(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoNegocioArray(String mensagem) {
		super(mensagem);
	}

	public ExcecaoNegocioArray(Throwable causa) {
		super(causa);
	}
	
}
