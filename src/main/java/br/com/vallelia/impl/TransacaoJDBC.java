/*
 * Implements Transacao over one JDBC Connection by toggling auto-commit: begin records the current
 * auto-commit setting and turns it off, and commit or rollback finish the work and restore that
 * setting. Any failure, including a null connection at construction, surfaces as ExcecaoBanco.
 */
package br.com.vallelia.impl;

import br.com.vallelia.dao.Transacao;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBanco;

import java.sql.Connection;
import java.sql.SQLException;

public final class TransacaoJDBC implements Transacao {
	private final Connection conexao;
	/**
	 * Saved by begin; it stays false until begin runs, so commit or rollback without a prior begin
	 * leaves auto-commit set to false.
	 */
	private boolean autoCommit;

	public TransacaoJDBC(Connection conexao) throws ExcecaoBanco {
		this.conexao = conexao;
		// The check follows the assignment, but the throw still stops construction, so no instance
		// ever holds a null connection.
		if(conexao == null) {
			throw new ExcecaoBanco("ConexÃ£o igual a null.", null);
		}
	}

	@Override
	public void begin() throws ExcecaoBanco {
		try {
			autoCommit = conexao.getAutoCommit();
			conexao.setAutoCommit(false);
		}catch(Exception e) {
			throw new ExcecaoBanco("Falha ao iniciar transaÃ§Ã£o JDBC", e);
		}
	}

	@Override
	public void commit() throws ExcecaoBanco {
		try {
			conexao.commit();
			// The reset runs only after a successful commit; a reset failure is caught below and
			// reported as a commit failure wrapping the reset exception.
			resetConexao();
		}catch(Exception e) {
			throw new ExcecaoBanco("Falha ao fazer commit de transaÃ§Ã£o JDBC", e);
		}
	}

	@Override
	public void rollback() throws ExcecaoBanco {
		try {
			conexao.rollback();
			// As with commit, auto-commit is restored only if the rollback itself succeeds.
			resetConexao();
		}catch(Exception e) {
			throw new ExcecaoBanco("Falha ao fazer rollback de transaÃ§Ã£o JDBC", e);
		}
	}

	private void resetConexao() throws ExcecaoBanco {
		try {
			conexao.setAutoCommit(autoCommit);
		}catch(SQLException e) {
			throw new ExcecaoBanco("Falha ao fazer reset de conexÃ£o JDBC", e);
		}
	}
}
