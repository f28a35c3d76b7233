/*
 * Checked base exception for database errors that carries two messages: the internal one handed to
 * Exception, and a separate external one read through getMensagemExterna.
 */
package br.com.vallelia.excecao.excecaobanco;

public class ExcecaoBanco extends Exception {

	private static final long serialVersionUID = 1L;
	private final String mensagemExterna;

	public ExcecaoBanco(String mensagem, Throwable causa) {
		super(mensagem, causa);
		// The two-argument form always sets the external message to the fixed text "ERRO".
		this.mensagemExterna = "ERRO";
	}

	public ExcecaoBanco(String mensagemInterna, String mensagemExterna,
			Throwable causa) {
		super(mensagemInterna, causa);
		this.mensagemExterna = mensagemExterna;
	}

	public String getMensagemExterna() {
		return mensagemExterna;
	}

}
