/*
 * Database exception for connection failures; both messages are fixed, so only the cause varies
 * between instances.
 */
package br.com.vallelia.excecao.excecaobanco;

public class ExcecaoBancoConexao extends ExcecaoBanco {

	private static final long serialVersionUID = 1L;

	public ExcecaoBancoConexao(Throwable causa) {
		super("Erro na conexÃ£o com o banco", "Problemas de conexÃ£o com o banco de dados", causa);
	}
	
}
