package br.com.vallelia.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import br.com.vallelia.dao.CriterioOrdenacao;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBancoEntidadeReferenciada;
import br.com.vallelia.exemplo.Pessoa;
import br.com.vallelia.exemplo.PessoaDAO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.Test;

public class GravacaoTest extends BaseTeste {

	@PersistenceContext(unitName = UNIDADE)
	static class PessoaDAOComGanchos extends PessoaDAO {
		final List<String> chamadas = new ArrayList<String>();

		@Override
		protected void beforeInsert(Pessoa pessoa, EntityManager em) {
			pessoa.setNome(pessoa.getNome().toUpperCase());
			chamadas.add("beforeInsert");
		}

		@Override
		protected void afterUpdate(Pessoa pessoa, EntityManager em) {
			chamadas.add("afterUpdate " + pessoa.getIdade());
		}
	}

	private List<String> todosPorNome() throws Exception {
		return nomes(pessoaDAO.findAll(CriterioOrdenacao.asc("nome")));
	}

	@Test
	public void saveAtomicoInsereEDepoisAtualizaAMesmaLinha() throws Exception {
		Pessoa eva = pessoaDAO.saveAtomico(new Pessoa("Eva", 25, natal));
		assertNotNull(eva.getId());
		eva.setIdade(26);
		Pessoa atualizada = pessoaDAO.saveAtomico(eva);
		assertEquals(eva.getId(), atualizada.getId());
		assertEquals(Integer.valueOf(26), pessoaDAO.findById(eva.getId()).getIdade());
		assertEquals(5, pessoaDAO.findAll().size());
	}

	@Test
	public void saveListaAtomicoGravaTodas() throws Exception {
		List<Pessoa> salvas = pessoaDAO.saveListaAtomico(Arrays.asList(
				new Pessoa("Eva", 25, natal), new Pessoa("Fabio", 35, recife)));
		assertNotNull(salvas.get(1).getId());
		assertEquals(Arrays.asList("Ana", "Bruno", "Carla", "Davi", "Eva", "Fabio"), todosPorNome());
	}

	@Test
	public void deleteAtomicoExcluiEReferenciadaFalha() throws Exception {
		pessoaDAO.deleteAtomico(bruno);
		assertNull(pessoaDAO.findById(bruno.getId()));
		try {
			cidadeDAO.deleteAtomico(recife);
			fail();
		} catch (ExcecaoBancoEntidadeReferenciada e) {
			assertNotNull(cidadeDAO.findById(recife.getId()));
		}
	}

	@Test
	public void deleteListaAtomicoESaveAndDeleteListaAtomico() throws Exception {
		pessoaDAO.deleteListaAtomico(Arrays.asList(ana, bruno));
		assertEquals(Arrays.asList("Carla", "Davi"), todosPorNome());
		List<Pessoa> salvas = pessoaDAO.saveAndDeleteListaAtomico(
				Collections.singletonList(new Pessoa("Eva", 25, natal)),
				Collections.singletonList(davi), true);
		assertNotNull(salvas.get(0).getId());
		assertEquals(Arrays.asList("Carla", "Eva"), todosPorNome());
	}

	@Test
	public void refreshDevolveOQueEstaGravado() throws Exception {
		ana.setNome("Outra");
		assertEquals("Ana", pessoaDAO.refresh(ana).getNome());
	}

	@Test
	public void ganchosDaSubclasseSaoChamados() throws Exception {
		PessoaDAOComGanchos dao = new PessoaDAOComGanchos();
		Pessoa eva = dao.saveAtomico(new Pessoa("Eva", 25, natal));
		assertEquals("EVA", dao.findById(eva.getId()).getNome());
		eva.setIdade(26);
		dao.saveAtomico(eva);
		assertEquals(Arrays.asList("beforeInsert", "afterUpdate 26"), dao.chamadas);
	}
}
