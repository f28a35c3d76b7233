/*
 * Database exception for an entity absent from the database; the internal message embeds the given
 * class name between fixed text, and the external message is an empty string.
 */
package br.com.vallelia.excecao.excecaobanco;

public class ExcecaoBancoEntidadeNaoEncontrada extends ExcecaoBanco {

	private static final long serialVersionUID = 1L;

	public ExcecaoBancoEntidadeNaoEncontrada(String nomeClasseEntidade, Exception causa) {
		super(
			new StringBuilder("Entidade do tipo ")
				.append(nomeClasseEntidade)
				.append(" passada como parÃ¢metro nÃ£o se encontra no banco de dados")
				.toString(), "", causa);
	}

}
