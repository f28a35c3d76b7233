/*
 * Database exception that hands its internal message, external message and cause straight to
 * ExcecaoBanco, adding no text of its own.
 */
package br.com.vallelia.excecao.excecaobanco;

public class ExcecaoBancoEntidadeNaoGerenciada extends ExcecaoBanco{

	private static final long serialVersionUID = -3004247113268749188L;

	public ExcecaoBancoEntidadeNaoGerenciada(String mensagemInterna, String mensagemExterna, Throwable causa) {
		super(mensagemInterna, mensagemExterna, causa);
	}

}
