/*
 * Database exception for a constraint or integrity failure on insert or update; both messages are
 * static constants, so only the cause varies between instances.
 */
package br.com.vallelia.excecao.excecaobanco;

public class ExcecaoBancoViolacaoIntegridade extends ExcecaoBanco {

	private static final String mensagemInterna = "A inserÃ§Ã£o ou atualizaÃ§Ã£o da entidade gera erros de restriÃ§Ã£o ou integridade";
	private static final long serialVersionUID = 1L;
	private static final String mensagemExterna = "Este registro jÃ¡ existe no sistema.";

	public ExcecaoBancoViolacaoIntegridade(Throwable causa) {
		super(mensagemInterna, mensagemExterna, causa);
	}

}
