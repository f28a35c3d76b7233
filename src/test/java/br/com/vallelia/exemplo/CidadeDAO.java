/*
 * DAO for Cidade with Long keys, bound to unit backend.
 */
package br.com.vallelia.exemplo;

import br.com.vallelia.impl.GenericDAOImpl;

import javax.persistence.PersistenceContext;

@PersistenceContext(unitName = "backend")
public class CidadeDAO extends GenericDAOImpl<Cidade, Long> {
}
