package br.com.vallelia.impl;

import br.com.vallelia.exemplo.Cidade;
import br.com.vallelia.exemplo.CidadeDAO;
import br.com.vallelia.exemplo.Pessoa;
import br.com.vallelia.exemplo.PessoaDAO;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Before;

/*
 * Cada teste parte de duas cidades e quatro pessoas: Ana 30 e Carla 40 em
 * Recife, Bruno 20 e Davi 20 em Natal.
 */
public abstract class BaseTeste {

	protected static final String UNIDADE = "backend";

	static {
		// A unidade sem nome (new GenericDAOImpl<>(Classe, ClasseId)) tem fábrica e
		// hbm2ddl próprios: criada primeiro, não espera por tabelas em uso na outra.
		GenericDAOImpl.getEntityManagerFactory(null);
	}

	protected final CidadeDAO cidadeDAO = new CidadeDAO();
	protected final PessoaDAO pessoaDAO = new PessoaDAO();

	protected Cidade recife;
	protected Cidade natal;
	protected Pessoa ana;
	protected Pessoa bruno;
	protected Pessoa carla;
	protected Pessoa davi;

	@Before
	public void preparar() throws Exception {
		// Clears both tables in one transaction. Pessoa is deleted first because its cidade_id
		// references Cidade.
		EntityManager em = GenericDAOImpl.getEntityManagerFactory(UNIDADE).createEntityManager();
		try {
			em.getTransaction().begin();
			em.createQuery("delete from Pessoa").executeUpdate();
			em.createQuery("delete from Cidade").executeUpdate();
			em.getTransaction().commit();
		} finally {
			em.close();
		}
		// Saves through the DAOs so ids are generated. Tests depend on exactly 2 cities and 4
		// people, with ages 20, 20, 30 and 40.
		recife = cidadeDAO.saveAtomico(new Cidade("Recife"));
		natal = cidadeDAO.saveAtomico(new Cidade("Natal"));
		ana = pessoaDAO.saveAtomico(new Pessoa("Ana", 30, recife));
		bruno = pessoaDAO.saveAtomico(new Pessoa("Bruno", 20, natal));
		carla = pessoaDAO.saveAtomico(new Pessoa("Carla", 40, recife));
		davi = pessoaDAO.saveAtomico(new Pessoa("Davi", 20, natal));
	}

	/**
	 * Keeps the order of the input, so assertions on the result also check sorting.
	 */
	protected static List<String> nomes(List<Pessoa> pessoas) {
		List<String> nomes = new ArrayList<String>();
		for (Pessoa pessoa : pessoas) {
			nomes.add(pessoa.getNome());
		}
		return nomes;
	}
}
