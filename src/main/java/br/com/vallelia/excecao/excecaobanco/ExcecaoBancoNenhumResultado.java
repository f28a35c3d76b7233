/*
 * Database exception for a query that returned nothing; the caller's text is appended to a fixed
 * internal prefix, and the external message is fixed.
 */
package br.com.vallelia.excecao.excecaobanco;

public class ExcecaoBancoNenhumResultado extends ExcecaoBanco {

	private static final long serialVersionUID = 1L;

	public ExcecaoBancoNenhumResultado(String mensagem, Exception causa) {
		super("Tentativa de se obter resultados de uma consulta nÃ£o retornou nenhum resultado: " + mensagem,
				"Resultado de consulta esperado, mas nada foi encontrado", causa);
	}

}
