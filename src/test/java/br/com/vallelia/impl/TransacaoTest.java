/*
 * Checks commit and rollback for both transaction types. TransacaoJPA runs over a DAO
 * EntityManager, and TransacaoJDBC over a raw connection from Hibernate's connection provider,
 * which must restore auto-commit after each ending.
 */
package br.com.vallelia.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.vallelia.dao.CriterioOrdenacao;
import br.com.vallelia.exemplo.Pessoa;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.junit.Test;

public class TransacaoTest extends BaseTeste {

	private void salvarEvaExcluirAna(boolean commit) throws Exception {
		TransacaoJPA transacao = pessoaDAO.getTransacao();
		try {
			transacao.begin();
			pessoaDAO.save(new Pessoa("Eva", 25, natal), transacao);
			pessoaDAO.delete(ana, transacao);
			// Inside the transaction the DAO already sees Eva added and Ana removed, before any
			// commit.
			assertEquals(Arrays.asList("Bruno", "Carla", "Davi", "Eva"),
					nomes(pessoaDAO.findAll(transacao, CriterioOrdenacao.asc("nome"))));
			if (commit) {
				transacao.commit();
			} else {
				transacao.rollback();
			}
		} finally {
			// The caller closes the transaction's EntityManager in finally, whichever ending was
			// taken.
			transacao.getEntityManager().close();
		}
	}

	@Test
	public void transacaoJPACommitMantem() throws Exception {
		salvarEvaExcluirAna(true);
		assertEquals(Arrays.asList("Bruno", "Carla", "Davi", "Eva"),
				nomes(pessoaDAO.findAll(CriterioOrdenacao.asc("nome"))));
	}

	@Test
	public void transacaoJPARollbackDescarta() throws Exception {
		salvarEvaExcluirAna(false);
		assertEquals(Arrays.asList("Ana", "Bruno", "Carla", "Davi"),
				nomes(pessoaDAO.findAll(CriterioOrdenacao.asc("nome"))));
	}

	private static int contarCidades(Statement comando) throws Exception {
		// Counts on the same raw statement, so it sees what this connection sees.
		ResultSet resultado = comando.executeQuery("select count(*) from Cidade");
		resultado.next();
		return resultado.getInt(1);
	}

	@Test
	public void transacaoJDBCCommitRollbackERestauraAutoCommit() throws Exception {
		try (Connection conexao = GenericDAOImpl.getEntityManagerFactory(UNIDADE)
				.unwrap(SessionFactoryImplementor.class).getServiceRegistry()
				.getService(ConnectionProvider.class).getConnection();
				Statement comando = conexao.createStatement()) {
			// Starting with auto-commit on makes its restoration observable after both rollback
			// and commit.
			conexao.setAutoCommit(true);
			TransacaoJDBC transacao = new TransacaoJDBC(conexao);
			transacao.begin();
			comando.executeUpdate("insert into Cidade (nome) values ('Olinda')");
			transacao.rollback();
			// The rolled-back Olinda is gone, leaving Recife and Natal.
			assertEquals(2, contarCidades(comando));
			assertTrue(conexao.getAutoCommit());

			transacao.begin();
			comando.executeUpdate("insert into Cidade (nome) values ('Olinda')");
			transacao.commit();
			assertTrue(conexao.getAutoCommit());
		}
		// The committed Olinda shows through the DAO after the connection is closed, giving 3
		// cities.
		assertEquals(3, cidadeDAO.findAll().size());
	}
}
