/*
 * Covers writes through the DAO: saveAtomico inserting and then updating, list save and delete, a
 * combined save-and-delete, a referenced city that cannot be deleted, refresh, the logger and the
 * hooks a subclass can override. Two nested DAOs record what they see. One upper-cases names in
 * beforeInsert and notes afterUpdate; the other replaces the logger and keeps one line per
 * operation.
 */
package br.com.vallelia.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.vallelia.dao.CriterioOrdenacao;
import br.com.vallelia.dao.Entidade;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBancoEntidadeReferenciada;
import br.com.vallelia.exemplo.Pessoa;
import br.com.vallelia.exemplo.PessoaDAO;
import br.com.vallelia.logger.TipoOperacao;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.dialect.Dialect;
import org.junit.Test;

public class GravacaoTest extends BaseTeste {

	@PersistenceContext(unitName = UNIDADE)
	static class PessoaDAOComGanchos extends PessoaDAO {
		final List<String> chamadas = new ArrayList<String>();

		@Override
		protected void beforeInsert(Pessoa pessoa, EntityManager em) {
			// Changes the entity before it is written, so the stored name is EVA.
			pessoa.setNome(pessoa.getNome().toUpperCase());
			chamadas.add("beforeInsert");
		}

		@Override
		protected void afterUpdate(Pessoa pessoa, EntityManager em) {
			chamadas.add("afterUpdate " + pessoa.getIdade());
		}
	}

	@PersistenceContext(unitName = UNIDADE)
	static class PessoaDAOComLogger extends PessoaDAO {
		final List<String> registros = new ArrayList<String>();

		PessoaDAOComLogger() {
			// Only the overload with an EntityManager may be called, because the one without it
			// fails the test.
			setLogger(new AbstractLoggerImpl() {
				@Override
				public <E extends Entidade> void log(E nova, E antiga, TipoOperacao tipo, Date data,
						EntityManager em) {
					// Records the type, the new id, the old id, and whether the EntityManager is
					// still open during the call.
					registros.add(tipo + " " + (nova == null ? null : nova.getIdentificador()) + " "
							+ (antiga == null ? null : antiga.getIdentificador()) + " " + em.isOpen());
				}

				@Override
				public <E extends Entidade> void log(E nova, E antiga, TipoOperacao tipo, Date data) {
					fail();
				}

				@Override
				protected Dialect getDialect() {
					return null;
				}
			});
		}
	}

	private List<String> todosPorNome() throws Exception {
		return nomes(pessoaDAO.findAll(CriterioOrdenacao.asc("nome")));
	}

	@Test
	public void saveAtomicoInsereEDepoisAtualizaAMesmaLinha() throws Exception {
		// The returned Eva carries the generated id, so saving her again updates the same row.
		Pessoa eva = pessoaDAO.saveAtomico(new Pessoa("Eva", 25, natal));
		assertNotNull(eva.getId());
		eva.setIdade(26);
		Pessoa atualizada = pessoaDAO.saveAtomico(eva);
		assertEquals(eva.getId(), atualizada.getId());
		assertEquals(Integer.valueOf(26), pessoaDAO.findById(eva.getId()).getIdade());
		// Four seeded people plus Eva make 5, so no second row appeared.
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
			// Ana and Carla still reference Recife, so deleting it raises
			// ExcecaoBancoEntidadeReferenciada and leaves the city in place.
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
		// Saves Eva and deletes Davi in one call, returning the saved list with ids set.
		List<Pessoa> salvas = pessoaDAO.saveAndDeleteListaAtomico(
				Collections.singletonList(new Pessoa("Eva", 25, natal)),
				Collections.singletonList(davi), true);
		assertNotNull(salvas.get(0).getId());
		assertEquals(Arrays.asList("Carla", "Eva"), todosPorNome());
	}

	@Test
	public void loggerRecebeCadaOperacao() throws Exception {
		PessoaDAOComLogger dao = new PessoaDAOComLogger();
		Pessoa eva = dao.saveAtomico(new Pessoa("Eva", 25, natal));
		eva.setIdade(26);
		dao.saveAtomico(eva);
		dao.deleteAtomico(eva);
		Long id = eva.getId();
		// Insert logs only the new id, update logs both, and delete logs only the old one, each
		// with the EntityManager still open.
		assertEquals(Arrays.asList("INSERT " + id + " null true", "UPDATE " + id + " " + id + " true",
				"DELETE null " + id + " true"), dao.registros);
	}

	@Test
	public void loggerPadraoImprimeUmaLinhaPorOperacao() throws Exception {
		PrintStream saida = System.out;
		ByteArrayOutputStream impresso = new ByteArrayOutputStream();
		// Captures standard output so the default logger's line can be matched, and restores it
		// even if the delete throws.
		System.setOut(new PrintStream(impresso, true));
		try {
			pessoaDAO.deleteAtomico(bruno);
		} finally {
			System.setOut(saida);
		}
		assertTrue(impresso.toString(), impresso.toString().matches(
				"DELETE .* nova: null antiga: " + Pessoa.class.getName() + "#" + bruno.getId() + "\\s*"));
	}

	@Test
	public void refreshDevolveOQueEstaGravado() throws Exception {
		// Changes only the in-memory copy; refresh brings back the stored name Ana.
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
		// Only the overridden hooks record: beforeInsert on the first save, and afterUpdate with
		// the new age on the second.
		assertEquals(Arrays.asList("beforeInsert", "afterUpdate 26"), dao.chamadas);
	}
}
