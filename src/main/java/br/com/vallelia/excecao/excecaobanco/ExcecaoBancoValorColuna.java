/*
 * Database exception for columns holding unsuitable values; both messages come from static fields,
 * so only the cause varies.
 */
package br.com.vallelia.excecao.excecaobanco;

public class ExcecaoBancoValorColuna extends ExcecaoBanco {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Static, because an instance field could not be read inside the arguments of the super call.
	 */
	private static String mensagemInterna = "Alguma(s) das colunas tem valor inapropriado";
	private static String mensagemExterna = "Algum campo assumiu um valor inapropriado";

	public ExcecaoBancoValorColuna(Throwable causa) {
		super(mensagemInterna, mensagemExterna, causa);
	}
	
}
