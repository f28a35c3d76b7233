/*
 * Exercises the read side of GenericDAOImpl on the four people BaseTeste seeds. It covers counts,
 * lookup by id, explicit, aliased and default ordering, paging with a total, query by example, a
 * named query without select, criteria SQL, the idle close of MyEntityManager, and a DAO built
 * from class objects. The nested DAOs reach protected members: one sets a default ordering, the
 * other opens an EntityManager only to call getCountQueryFor.
 */
package br.com.vallelia.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.vallelia.dao.CriterioOrdenacao;
import br.com.vallelia.dao.PageList;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBanco;
import br.com.vallelia.exemplo.Cidade;
import br.com.vallelia.exemplo.Pessoa;
import br.com.vallelia.exemplo.PessoaDAO;

import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.junit.Test;

public class ConsultaTest extends BaseTeste {

	@PersistenceContext(unitName = UNIDADE)
	static class PessoaDAOOrdenado extends PessoaDAO {
		PessoaDAOOrdenado() {
			// Used by any find that is given no ordering, as ordenacaoPadraoQuandoNenhumaEPassada
			// checks.
			setOrdenacaoPadrao(new CriterioOrdenacao[] { CriterioOrdenacao.desc("nome") });
		}
	}

	@PersistenceContext(unitName = UNIDADE)
	static class PessoaDAOContador extends PessoaDAO {
		long contar(String hql, Object[] numerados, Map<String, ?> nomeados) throws ExcecaoBanco {
			EntityManager em = getEntityManager();
			try {
				return getCountQueryFor(em.unwrap(Session.class).createQuery(hql), em, numerados, nomeados);
			} finally {
				em.close();
			}
		}
	}

	@Test
	public void getCountQueryFor() throws Exception {
		PessoaDAOContador dao = new PessoaDAOContador();
		// The people aged at least 25 are Ana 30 and Carla 40, so the count is 2.
		assertEquals(2, dao.contar("select p from Pessoa p where p.idade >= ?1", new Object[] { 25 }, null));
		// Ana, Carla and Davi contain a lowercase a and Bruno does not, so the count is 3.
		assertEquals(3, dao.contar("select p from Pessoa p where p.nome like :nome", null,
				Collections.singletonMap("nome", "%a%")));
		try {
			// A grouped projection must raise ExcecaoBanco instead of giving a count.
			dao.contar("select p.idade from Pessoa p group by p.idade", null, null);
			fail();
		} catch (ExcecaoBanco e) {
		}
	}

	/**
	 * Sets sql_mode on the session's own JDBC connection. modo is inserted as written, so callers
	 * pass it quoted or as an expression.
	 */
	private static void sqlMode(EntityManager em, String modo) {
		em.unwrap(Session.class).doWork(c -> {
			try (Statement comando = c.createStatement()) {
				comando.execute("set session sql_mode = " + modo);
			}
		});
	}

	@Test
	public void contagensSemColunasForaDoCountEmOnlyFullGroupBy() throws Exception {
		EntityManager em = pessoaDAO.getEntityManager();
		em.getTransaction().begin();
		try {
			// Under ONLY_FULL_GROUP_BY the server rejects a count query that keeps other selected
			// or ordered columns.
			sqlMode(em, "'ONLY_FULL_GROUP_BY'");
			Pessoa exemplo = new Pessoa();
			exemplo.setIdade(20);
			// Passing em makes the count run on the connection with the strict mode. The total
			// covers both people aged 20 even though the page holds one row.
			assertEquals(2, pessoaDAO.findByExample(exemplo, 0, 1, true, em, CriterioOrdenacao.desc("nome")).getTotal());
			Session sessao = em.unwrap(Session.class);
			assertEquals(Long.valueOf(2), pessoaDAO.getCountQueryFor(sessao.createQuery(
					"select p from Pessoa p where p.idade >= ?1 order by p.nome"), em, new Object[] { 25 }, null));
			assertEquals(Long.valueOf(3), pessoaDAO.getCountQueryFor(sessao.createQuery(
					"select distinct p.idade from Pessoa p"), em, null, null));
		} finally {
			// Restores the server default before rollback and close, so the strict mode is not
			// left on that connection.
			sqlMode(em, "@@global.sql_mode");
			em.getTransaction().rollback();
			em.close();
		}
	}

	@Test
	public void findById() throws Exception {
		assertEquals("Carla", pessoaDAO.findById(carla.getId()).getNome());
		assertEquals("Recife", pessoaDAO.findById(carla.getId()).getCidade().getNome());
		try {
			// A null id raises ExcecaoBanco rather than returning null.
			pessoaDAO.findById(null);
			fail();
		} catch (ExcecaoBanco e) {
		}
	}

	@Test
	public void findAllOrdenado() throws Exception {
		assertEquals(Arrays.asList("Ana", "Bruno", "Carla", "Davi"),
				nomes(pessoaDAO.findAll(CriterioOrdenacao.asc("nome"))));
		assertEquals(Arrays.asList("Davi", "Carla", "Bruno", "Ana"),
				nomes(pessoaDAO.findAll(CriterioOrdenacao.desc("nome"))));
		// Sorts by city name through alias c, then by person name: Natal's Bruno and Davi come
		// before Recife's Ana and Carla.
		assertEquals(Arrays.asList("Bruno", "Davi", "Ana", "Carla"), nomes(pessoaDAO.findAll(
				CriterioOrdenacao.asc("c.nome").addAlias("cidade", "c"), CriterioOrdenacao.asc("nome"))));
	}

	@Test
	public void findAllPaginadoComTotal() throws Exception {
		// Offset 1 with up to 2 rows over Ana, Bruno, Carla, Davi gives Bruno and Carla; the total
		// still counts all 4.
		PageList<Pessoa> pagina = pessoaDAO.findAll(1, 2, true, CriterioOrdenacao.asc("nome"));
		assertEquals(Arrays.asList("Bruno", "Carla"), nomes(pagina));
		assertEquals(4, pagina.getTotal());
	}

	@Test
	public void ordenacaoPadraoQuandoNenhumaEPassada() throws Exception {
		assertEquals(Arrays.asList("Davi", "Carla", "Bruno", "Ana"), nomes(new PessoaDAOOrdenado().findAll()));
	}

	@Test
	public void findByExample() throws Exception {
		Pessoa exemplo = new Pessoa();
		// Only Carla contains ar, so a text field set on the example matches by containment here.
		exemplo.setNome("ar");
		assertEquals(Arrays.asList("Carla"), nomes(pessoaDAO.findByExample(exemplo)));

		exemplo = new Pessoa();
		exemplo.setCidade(natal);
		assertEquals(Arrays.asList("Bruno", "Davi"),
				nomes(pessoaDAO.findByExample(exemplo, CriterioOrdenacao.asc("nome"))));

		exemplo = new Pessoa();
		exemplo.setIdade(20);
		// Offset 0, one row, names descending among Bruno and Davi: the page holds Davi and the
		// total is 2.
		PageList<Pessoa> pagina = pessoaDAO.findByExample(exemplo, 0, 1, true, CriterioOrdenacao.desc("nome"));
		assertEquals(Arrays.asList("Davi"), nomes(pagina));
		assertEquals(2, pagina.getTotal());
	}

	@Test
	public void findByNamedQueryAndNamedParamsSemSelect() throws Exception {
		assertEquals(Arrays.asList("Bruno"), nomes(pessoaDAO.findByNamedQueryAndNamedParams(
				"Pessoa.porNome", Collections.singletonMap("nome", "B%"))));
	}

	@Test
	public void stringFromCriteriaDevolveOSql() throws Exception {
		EntityManager em = pessoaDAO.getEntityManager();
		try {
			String sql = pessoaDAO.stringFromCriteria(em.unwrap(Session.class).createCriteria(Pessoa.class));
			assertTrue(sql, sql.matches("(?s)select .* from Pessoa .*"));
		} finally {
			em.close();
		}
	}

	@Test
	public void myEntityManagerFechaDepoisDeTimeToLiveSemUso() throws Exception {
		EntityManager em = GenericDAOImpl.getEntityManagerFactory(UNIDADE).createEntityManager();
		// The test expects the manager to be open after 200 of sleep, and the wrapped one to be
		// closed 1000 later, past the time to live of 300.
		MyEntityManager meu = new MyEntityManager(em, pessoaDAO, 300);
		Thread.sleep(200);
		assertTrue(meu.isOpen());
		Thread.sleep(1000);
		assertFalse(em.isOpen());
	}

	@Test
	public void daoCriadoComAsClasses() throws Exception {
		// Built from class objects, so it runs on the unit without a name that BaseTeste creates
		// first.
		GenericDAOImpl<Cidade, Long> dao = new GenericDAOImpl<Cidade, Long>(Cidade.class, Long.class);
		Cidade olinda = dao.saveAtomico(new Cidade("Olinda"));
		assertEquals("Olinda", dao.findById(olinda.getId()).getNome());
	}
}
