/*
 * Business exception for null values; its three constructors mirror ExcecaoNegocio's and add
 * nothing, so only the type sets it apart.
 */
package br.com.vallelia.excecao.excecaonegocio;

public class ExcecaoNegocioNullPointer extends ExcecaoNegocio {

	private static final long serialVersionUID = 1L;

	public ExcecaoNegocioNullPointer(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoNegocioNullPointer(String mensagem) {
		super(mensagem);
	}

	public ExcecaoNegocioNullPointer(Throwable causa) {
		super(causa);
	}
	
}
