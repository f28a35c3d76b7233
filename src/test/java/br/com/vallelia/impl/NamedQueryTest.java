/*
 * Runs the named queries of Pessoa through the DAO. It covers positional parameters, projections
 * returned as one list per column, paging with and without a total, distinct, a transaction's
 * EntityManager, and a column class that does not fit. Ordering criteria use the alias p from the
 * queries.
 */
package br.com.vallelia.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.vallelia.dao.CriterioOrdenacao;
import br.com.vallelia.dao.PageList;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBanco;
import br.com.vallelia.exemplo.Cidade;
import br.com.vallelia.exemplo.Pessoa;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NamedQueryTest extends BaseTeste {

	/**
	 * Value for ?1, meaning age at least 10, which all four seeded people meet.
	 */
	private static final Object[] MAIS_DE_10 = { 10 };
	private static final CriterioOrdenacao[] POR_NOME = { CriterioOrdenacao.asc("p.nome") };

	@Test
	public void parametrosPosicionaisNaOrdemPedida() throws Exception {
		assertEquals(Arrays.asList("Davi", "Carla", "Bruno", "Ana"), nomes(pessoaDAO.findByNamedQuery(
				"Pessoa.porIdade", MAIS_DE_10, new CriterioOrdenacao[] { CriterioOrdenacao.desc("p.nome") })));
	}

	@Test
	public void umaListaPorColuna() throws Exception {
		// Ages of at least 25 give Ana and Carla; column 0 holds the names and column 1 the ages,
		// in the same row order.
		List<?>[] colunas = pessoaDAO.findByNamedQuery("Pessoa.nomeIdade", new Object[] { 25 }, POR_NOME,
				String.class, Integer.class);
		assertEquals(Arrays.asList("Ana", "Carla"), colunas[0]);
		assertEquals(Arrays.asList(30, 40), colunas[1]);

		colunas = pessoaDAO.findByNamedQueryAndNamedParams("Pessoa.nomeIdadePorIdades",
				Collections.singletonMap("idades", Arrays.asList(20, 40)), POR_NOME, String.class, Integer.class);
		assertEquals(Arrays.asList("Bruno", "Carla", "Davi"), colunas[0]);
		assertEquals(Arrays.asList(20, 40, 20), colunas[1]);
	}

	@Test
	public void paginadoComESemTotal() throws Exception {
		PageList<Pessoa> pagina = pessoaDAO.findByNamedQuery("Pessoa.porIdade", MAIS_DE_10, 1, 2, true, POR_NOME);
		assertEquals(Arrays.asList("Bruno", "Carla"), nomes(pagina));
		assertEquals(4, pagina.getTotal());

		pagina = pessoaDAO.findByNamedQuery("Pessoa.porIdade", MAIS_DE_10, 1, 2, false, POR_NOME);
		assertEquals(Arrays.asList("Bruno", "Carla"), nomes(pagina));
	}

	@Test
	public void selectDistinct() throws Exception {
		// Distinct merges the age 20 shared by Bruno and Davi, leaving three ages.
		assertEquals(Arrays.asList(20, 30, 40), pessoaDAO.findByNamedQuery("Pessoa.idadesDistintas", new Object[0],
				new CriterioOrdenacao[] { CriterioOrdenacao.asc("p.idade") }, Integer.class)[0]);
	}

	@Test
	public void comOEntityManagerDeUmaTransacao() throws Exception {
		TransacaoJPA transacao = pessoaDAO.getTransacao();
		try {
			transacao.begin();
			pessoaDAO.save(new Pessoa("Eva", 25, natal), transacao);
			// Eva, not yet committed, is found through the transaction's EntityManager; the
			// rollback then discards her.
			assertEquals(Arrays.asList("Eva"), pessoaDAO.findByNamedQueryAndNamedParams("Pessoa.nomeIdadePorIdades",
					Collections.singletonMap("idades", Arrays.asList(25)), POR_NOME,
					transacao.getEntityManager(), String.class, Integer.class)[0]);
			transacao.rollback();
		} finally {
			transacao.getEntityManager().close();
		}
	}

	@Test
	public void classeQueNaoCorrespondeAColuna() throws Exception {
		try {
			// Each row holds a Pessoa, which does not fit Cidade, so ExcecaoBanco is expected.
			pessoaDAO.findByNamedQuery("Pessoa.porIdade", MAIS_DE_10, Cidade.class);
			fail();
		} catch (ExcecaoBanco e) {
		}
	}
}
