/*
 * Covers bulk changes made through the DAO: HQL and named-query updates, updateByExample and
 * deleteByExample, and the overloads that take a caller's EntityManager inside one transaction.
 * Each test reads the outcome back through nomesEIdades, which lists name, age and city sorted by
 * name.
 */
package br.com.vallelia.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.vallelia.dao.CriterioOrdenacao;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBanco;
import br.com.vallelia.exemplo.Pessoa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;

public class ExecucaoTest extends BaseTeste {

	private List<String> nomesEIdades() throws Exception {
		List<String> lista = new ArrayList<String>();
		for (Pessoa pessoa : pessoaDAO.findAll(CriterioOrdenacao.asc("nome"))) {
			lista.add(pessoa.getNome() + " " + pessoa.getIdade() + " " + pessoa.getCidade().getNome());
		}
		return lista;
	}

	@Test
	public void executeQueryByHqlEByNamedQuery() throws Exception {
		// The returned value is the number of rows changed; only Bruno matches.
		assertEquals(1, pessoaDAO.executeQueryByHql("update Pessoa p set p.idade = 21 where p.nome = :n",
				Collections.singletonMap("n", "Bruno")));
		assertEquals(1, pessoaDAO.executeQueryByNamedQuery("Pessoa.envelhecer",
				Collections.singletonMap("nome", "Ana")));
		assertEquals(Arrays.asList("Ana 31 Recife", "Bruno 21 Natal", "Carla 40 Recife", "Davi 20 Natal"),
				nomesEIdades());
	}

	@Test
	public void executeQueryByHqlComSelectFalha() throws Exception {
		try {
			// A select is not an update statement, so executeQueryByHql must raise ExcecaoBanco.
			pessoaDAO.executeQueryByHql("select p from Pessoa p where p.nome = :n",
					Collections.singletonMap("n", "Bruno"));
			fail();
		} catch (ExcecaoBanco e) {
		}
	}

	@Test
	public void updateByExampleUsaTodosOsCamposDoWhere() throws Exception {
		// The first argument holds the new values and the second the filter; only non-null fields
		// take part, so the one Carla gets age 50.
		assertEquals(1, pessoaDAO.updateByExample(new Pessoa(null, 50, null), new Pessoa("Carla", null, null)));
		// Every filter field must match, and nobody is named Zzz with age 20, so 0 rows change.
		assertEquals(0, pessoaDAO.updateByExample(new Pessoa(null, 77, null), new Pessoa("Zzz", 20, null)));
		// Age 20 in Natal matches Bruno and Davi; both become Bia in Recife, and their age stays
		// 20.
		assertEquals(2, pessoaDAO.updateByExample(new Pessoa("Bia", null, recife), new Pessoa(null, 20, natal)));
		assertEquals(Arrays.asList("Ana 30 Recife", "Bia 20 Recife", "Bia 20 Recife", "Carla 50 Recife"),
				nomesEIdades());
	}

	@Test
	public void deleteByExampleUsaTodosOsCampos() throws Exception {
		assertEquals(0, pessoaDAO.deleteByExample(new Pessoa("Zzz", 40, null)));
		// Age 40 combined with Natal matches no one, since Carla lives in Recife.
		assertEquals(0, pessoaDAO.deleteByExample(new Pessoa(null, 40, natal)));
		assertEquals(2, pessoaDAO.deleteByExample(new Pessoa(null, 20, natal)));
		assertEquals(Arrays.asList("Ana 30 Recife", "Carla 40 Recife"), nomesEIdades());
	}

	@Test
	public void exemploSemCamposNaoAlteraNemExclui() throws Exception {
		try {
			// An example with no fields set is rejected instead of touching every row.
			pessoaDAO.updateByExample(new Pessoa(null, 77, null), new Pessoa());
			fail();
		} catch (ExcecaoBanco e) {
		}
		try {
			pessoaDAO.deleteByExample(new Pessoa());
			fail();
		} catch (ExcecaoBanco e) {
		}
		assertEquals(Arrays.asList("Ana 30 Recife", "Bruno 20 Natal", "Carla 40 Recife", "Davi 20 Natal"),
				nomesEIdades());
	}

	@Test
	public void comOEntityManagerDeUmaTransacao() throws Exception {
		// All calls below share the transaction's EntityManager, so they commit together; the
		// manager is closed in finally.
		TransacaoJPA transacao = pessoaDAO.getTransacao();
		EntityManager em = transacao.getEntityManager();
		try {
			transacao.begin();
			pessoaDAO.executeQueryByHql("update Pessoa p set p.idade = 21 where p.nome = :n",
					Collections.singletonMap("n", "Bruno"), em);
			pessoaDAO.executeQueryByNamedQuery("Pessoa.envelhecer", Collections.singletonMap("nome", "Ana"), em);
			pessoaDAO.updateByExample(new Pessoa(null, 50, null), new Pessoa("Carla", null, null), em);
			pessoaDAO.deleteByExample(new Pessoa("Davi", null, null), em);
			transacao.commit();
		} finally {
			em.close();
		}
		assertEquals(Arrays.asList("Ana 31 Recife", "Bruno 21 Natal", "Carla 50 Recife"), nomesEIdades());
	}
}
