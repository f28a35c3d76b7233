/*
 * Runnable walkthrough of the DAO API against unit backend. It saves two cities and three people,
 * then lists them, fetches by id, sorts, pages with a total, queries by example and by named
 * query, and deletes one person, printing each result.
 */
package br.com.vallelia.exemplo;

import br.com.vallelia.dao.CriterioOrdenacao;
import br.com.vallelia.dao.PageList;
import br.com.vallelia.impl.GenericDAOImpl;

import java.util.Arrays;
import java.util.Collections;

public class Exemplo {

	public static void main(String[] args) throws Exception {
		CidadeDAO cidadeDAO = new CidadeDAO();
		PessoaDAO pessoaDAO = new PessoaDAO();
		try {
			Cidade recife = cidadeDAO.saveAtomico(new Cidade("Recife"));
			Cidade natal = cidadeDAO.saveAtomico(new Cidade("Natal"));
			pessoaDAO.saveListaAtomico(Arrays.asList(new Pessoa("Ana", 30, recife),
					new Pessoa("Bruno", 20, natal), new Pessoa("Carla", 40, recife)));
			System.out.println("Salvas: " + pessoaDAO.findAll());

			System.out.println("Por id: " + cidadeDAO.findById(natal.getId()));
			System.out.println("Todas por nome desc: " + pessoaDAO.findAll(CriterioOrdenacao.desc("nome")));

			// Starts at row 0 and takes up to 2 rows ordered by age; true also asks for the count
			// of all matching rows.
			PageList<Pessoa> pagina = pessoaDAO.findAll(0, 2, true, CriterioOrdenacao.asc("idade"));
			System.out.println("Pagina de " + pagina.getTotal() + ": " + pagina.getListaInterna());

			Pessoa exemplo = new Pessoa();
			exemplo.setCidade(recife);
			System.out.println("Por exemplo (Recife): " + pessoaDAO.findByExample(exemplo));

			System.out.println("Por named query (nome com 'r'): " + pessoaDAO.findByNamedQueryAndNamedParams(
					"Pessoa.porNome", Collections.singletonMap("nome", "%r%")));

			// The name has no wildcard, so only Bruno matches and get(0) picks him for deletion.
			Pessoa bruno = pessoaDAO.findByNamedQueryAndNamedParams("Pessoa.porNome",
					Collections.singletonMap("nome", "Bruno")).get(0);
			pessoaDAO.deleteAtomico(bruno);
			System.out.println("Depois de excluir Bruno: " + pessoaDAO.findAll(CriterioOrdenacao.asc("nome")));
		} finally {
			// Closes the backend factory whether or not a step above threw.
			GenericDAOImpl.getEntityManagerFactory("backend").close();
		}
	}
}
