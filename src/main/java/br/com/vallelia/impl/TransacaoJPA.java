/*
 * Implements Transacao over the EntityTransaction of a JPA EntityManager, fetched once in the
 * constructor and reused by begin, commit and rollback. Each call forwards to that transaction and
 * wraps any exception in ExcecaoBanco; the manager and its transaction are also exposed through
 * getters.
 */
package br.com.vallelia.impl;

import br.com.vallelia.dao.Transacao;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBanco;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

public class TransacaoJPA implements Transacao {
	private final EntityManager entityManager;
	private final EntityTransaction transaction;
	
	public TransacaoJPA(EntityManager entityManager) throws ExcecaoBanco {
		this.entityManager = entityManager;
		// The null check comes before getTransaction, so a null manager raises ExcecaoBanco
		// instead of a NullPointerException.
		if(entityManager == null) {
			throw new ExcecaoBanco("EntityManager igual a null.", null);
		}
		// Fetched once here, so every later call works on this same transaction object.
		transaction = entityManager.getTransaction();
	}
	
	@Override
	public void begin() throws ExcecaoBanco {
		try {
			transaction.begin();
		}catch(Exception e) {
			throw new ExcecaoBanco("Falha ao iniciar transaÃ§Ã£o JPA", e);
		}
	}

	@Override
	public void commit() throws ExcecaoBanco {
		try {
			transaction.commit();
		}catch(Exception e) {
			throw new ExcecaoBanco("Falha ao fazer commit de transaÃ§Ã£o JPA", e);
		}
	}

	@Override
	public void rollback() throws ExcecaoBanco {
		try {
			// Any exception here is wrapped, so callers see only ExcecaoBanco, with the original
			// kept as its cause.
			transaction.rollback();
		}catch(Exception e) {
			throw new ExcecaoBanco("Falha ao fazer rollback de transaÃ§Ã£o JPA", e);
		}
	}
	
	public EntityManager getEntityManager() {
		return entityManager;
	}
	
	public EntityTransaction getTransaction() {
		return transaction;
	}
}
