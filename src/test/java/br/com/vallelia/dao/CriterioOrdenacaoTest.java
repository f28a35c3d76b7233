/*
 * Checks the equality rules of CriterioOrdenacao. equals needs the same field, with matching case,
 * and the same direction, and is false for null. equalsIgnoreCase relaxes only the case of the
 * field. getOrdem names the direction in Portuguese.
 */
package br.com.vallelia.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CriterioOrdenacaoTest {

	@Test
	public void equalsComparaCampoEDirecao() {
		assertTrue(CriterioOrdenacao.asc("nome").equals(CriterioOrdenacao.asc("nome")));
		assertFalse(CriterioOrdenacao.asc("nome").equals(CriterioOrdenacao.desc("nome")));
		// Same direction, but a field that differs only in case: equals still gives false.
		assertFalse(CriterioOrdenacao.asc("nome").equals(CriterioOrdenacao.asc("NOME")));
		assertFalse(CriterioOrdenacao.asc("nome").equals(null));
	}

	@Test
	public void equalsIgnoreCaseIgnoraMaiusculas() {
		assertTrue(CriterioOrdenacao.asc("nome").equalsIgnoreCase(CriterioOrdenacao.asc("NOME")));
		// Ignoring case does not ignore direction, so asc against desc stays unequal.
		assertFalse(CriterioOrdenacao.asc("nome").equalsIgnoreCase(CriterioOrdenacao.desc("NOME")));
	}

	@Test
	public void getOrdem() {
		assertEquals("ascendente", CriterioOrdenacao.asc("nome").getOrdem());
		assertEquals("descendente", CriterioOrdenacao.desc("nome").getOrdem());
	}
}
