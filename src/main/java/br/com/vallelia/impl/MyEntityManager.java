/*
 * Wraps a JPA EntityManager so that it closes itself after a period without use. Each
 * EntityManager method forwards to the wrapped instance and then calls maisTempo on an inner timer
 * thread, which restarts its sleep; if a full timeToLive passes with no call, the thread closes
 * the wrapper. Closing stops the timer and hands the wrapped manager to the DAO's
 * closeEntityManager instead of closing it here. getConnection also exposes the JDBC connection
 * when the delegate is a Hibernate SessionImpl, and formatTime renders a millisecond count as
 * compact text.
 */
package br.com.vallelia.impl;

import br.com.vallelia.dao.Entidade;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBanco;

import java.io.Serializable;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.StoredProcedureQuery;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.metamodel.Metamodel;

import org.hibernate.internal.SessionImpl;

public class MyEntityManager implements EntityManager {
	/**
	 * Receives the wrapped manager back when this wrapper closes, by hand or by timeout.
	 */
	private final GenericDAOImpl<? extends Entidade, ? extends Serializable> dao;
	private final EntityManager em;
	/**
	 * Idle time in milliseconds, as handed to Thread.sleep; zero closes the manager almost at
	 * once, and a negative value makes sleep throw IllegalArgumentException, which the timer loop
	 * does not catch, so the thread ends without closing the manager.
	 */
	private final long timeToLive;
	/**
	 * Idle timer shared by every forwarding method through maisTempo and by close through parar.
	 */
	private final MyCloseThread close;
	
	public MyEntityManager(EntityManager em, 
			GenericDAOImpl<? extends Entidade, ? extends Serializable> dao,
			long timeToLive) {
		this.dao = dao;
		this.em = em;
		this.timeToLive = timeToLive;
		// timeToLive must be assigned before this line, because the thread's constructor copies
		// it; built earlier, the thread would read the default 0.
		this.close = new MyCloseThread();
		// The countdown starts at construction, not at the first call.
		this.close.start();
	}
	
	/**
	 * Returns the JDBC connection behind a Hibernate SessionImpl delegate and throws ExcecaoBanco
	 * for any other delegate; unlike the forwarding methods it does not call maisTempo, so it does
	 * not restart the idle countdown.
	 */
	public Connection getConnection() throws ExcecaoBanco {
		if(em.getDelegate() instanceof SessionImpl) {
			return ((SessionImpl)em.getDelegate()).connection();
		}else {
			// The message names the class of the wrapped manager, not of its delegate, and the
			// exception carries no cause.
			throw new ExcecaoBanco(
					new StringBuilder("EntityManager passado ÃƒÂ© de um tipo desconhecido '")
						.append(em.getClass().getName())
						.append("'.").toString(), null);
		}
	}

	@Override
	public void clear() {
		// Each forwarding method calls the wrapped manager first and resets the timer only after
		// it returns, so a call that throws leaves the countdown running.
		em.clear();
		close.maisTempo();
	}

	@Override
	public void close() {
		// Stopping the timer first sets its flag and interrupts its sleep, so the loop ends rather
		// than sleeping again and closing a second time.
		close.parar();
		dao.closeEntityManager(em);
	}

	@Override
	public boolean contains(Object objeto) {
		boolean cont = em.contains(objeto);
		close.maisTempo();
		return cont;
	}

	@Override
	public Query createNamedQuery(String nome) {
		Query q = em.createNamedQuery(nome);
		close.maisTempo();
		return q;
	}

	@Override
	public <T> TypedQuery<T> createNamedQuery(String nome, Class<T> classeResultado) {
		TypedQuery<T> tq = em.createNamedQuery(nome, classeResultado);
		close.maisTempo();
		return tq;
	}

	@Override
	public Query createNativeQuery(String sql) {
		Query nativeQuery = em.createNativeQuery(sql);
		close.maisTempo();
		return nativeQuery;
	}

	@Override
	public Query createNativeQuery(String sql, @SuppressWarnings("rawtypes") Class classeResultado) {
		Query nativeQuery = em.createNativeQuery(sql, classeResultado);
		close.maisTempo();
		return nativeQuery;
	}

	@Override
	public Query createNativeQuery(String sql, String mapeamento) {
		Query nativeQuery = em.createNativeQuery(sql, mapeamento);
		close.maisTempo();
		return nativeQuery;
	}

	@Override
	public Query createQuery(String jpql) {
		// Only calls made through this wrapper reset the timer; running the returned query later
		// does not, so a long gap between creating and using it can still let the manager close.
		Query query = em.createQuery(jpql);
		close.maisTempo();
		return query;
	}

	@Override
	public <T> TypedQuery<T> createQuery(CriteriaQuery<T> consulta) {
		TypedQuery<T> query = em.createQuery(consulta);
		close.maisTempo();
		return query;
	}

	@Override
	public <T> TypedQuery<T> createQuery(String jpql, Class<T> classeResultado) {
		TypedQuery<T> query = em.createQuery(jpql, classeResultado);
		close.maisTempo();
		return query;
	}

	@Override
	public void detach(Object entidade) {
		em.detach(entidade);
		close.maisTempo();
	}

	@Override
	public <T> T find(Class<T> classe, Object chave) {
		T t = em.find(classe, chave);
		close.maisTempo();
		return t;
	}

	@Override
	public <T> T find(Class<T> classe, Object chave, Map<String, Object> propriedades) {
		T t = em.find(classe, chave, propriedades);
		close.maisTempo();
		return t;
	}

	@Override
	public <T> T find(Class<T> classe, Object chave, LockModeType modoBloqueio) {
		T t = em.find(classe, chave, modoBloqueio);
		close.maisTempo();
		return t;
	}

	@Override
	public <T> T find(Class<T> classe, Object chave, LockModeType modoBloqueio, Map<String, Object> propriedades) {
		T t = em.find(classe, chave, modoBloqueio, propriedades);
		close.maisTempo();
		return t;
	}

	@Override
	public void flush() {
		em.flush();
		close.maisTempo();
	}

	@Override
	public CriteriaBuilder getCriteriaBuilder() {
		CriteriaBuilder cb = em.getCriteriaBuilder();
		close.maisTempo();
		return cb;
	}

	@Override
	public Object getDelegate() {
		Object delegate = em.getDelegate();
		close.maisTempo();
		return delegate;
	}

	@Override
	public EntityManagerFactory getEntityManagerFactory() {
		EntityManagerFactory emf = em.getEntityManagerFactory();
		close.maisTempo();
		return emf;
	}

	@Override
	public FlushModeType getFlushMode() {
		FlushModeType fmt = em.getFlushMode();
		close.maisTempo();
		return fmt;
	}

	@Override
	public LockModeType getLockMode(Object entidade) {
		LockModeType lmt = em.getLockMode(entidade);
		close.maisTempo();
		return lmt;
	}

	@Override
	public Metamodel getMetamodel() {
		Metamodel metamodel = em.getMetamodel();
		close.maisTempo();
		return metamodel;
	}

	@Override
	public Map<String, Object> getProperties() {
		Map<String, Object> properties = em.getProperties();
		close.maisTempo();
		return properties;
	}

	@Override
	public <T> T getReference(Class<T> classe, Object chave) {
		T t = em.getReference(classe, chave);
		close.maisTempo();
		return t;
	}

	@Override
	public EntityTransaction getTransaction() {
		EntityTransaction transaction = em.getTransaction();
		close.maisTempo();
		return transaction;
	}

	@Override
	public boolean isOpen() {
		// Even a status check counts as use and restarts the countdown.
		boolean open = em.isOpen();
		close.maisTempo();
		return open;
	}

	@Override
	public void joinTransaction() {
		em.joinTransaction();
		close.maisTempo();	
	}

	@Override
	public void lock(Object entidade, LockModeType modoBloqueio) {
		em.lock(entidade, modoBloqueio);
		close.maisTempo();
	}

	@Override
	public void lock(Object entidade, LockModeType modoBloqueio, Map<String, Object> propriedades) {
		em.lock(entidade, modoBloqueio, propriedades);
		close.maisTempo();
	}

	@Override
	public <T> T merge(T entidade) {
		T t = em.merge(entidade);
		close.maisTempo();
		return t;
	}

	@Override
	public void persist(Object entidade) {
		em.persist(entidade);
		close.maisTempo();
	}

	@Override
	public void refresh(Object entidade) {
		em.refresh(entidade);
		close.maisTempo();
	}

	@Override
	public void refresh(Object entidade, Map<String, Object> propriedades) {
		em.refresh(entidade, propriedades);
		close.maisTempo();
	}

	@Override
	public void refresh(Object entidade, LockModeType modoBloqueio) {
		em.refresh(entidade, modoBloqueio);
		close.maisTempo();
	}

	@Override
	public void refresh(Object entidade, LockModeType modoBloqueio, Map<String, Object> propriedades) {
		em.refresh(entidade, modoBloqueio, propriedades);
		close.maisTempo();
	}

	@Override
	public void remove(Object entidade) {
		em.remove(entidade);
		close.maisTempo();
	}

	@Override
	public void setFlushMode(FlushModeType modo) {
		em.setFlushMode(modo);
		close.maisTempo();
	}

	@Override
	public void setProperty(String propriedade, Object valor) {
		em.setProperty(propriedade, valor);
		close.maisTempo();
	}

	@Override
	public <T> T unwrap(Class<T> classe) {
		T t = em.unwrap(classe);
		close.maisTempo();
		return t;
	}
	
	/**
	 * Builds the text from the largest nonzero unit down, with no separators; 3,725,042 ms gives
	 * 3725 s, 62 min, 1 h, 0 days, then remainders 42 ms, 5 s, 2 min, 1 h, so the result is
	 * "1h2min5s42ms".
	 */
	String formatTime(long timeInMs) {
		StringBuffer strBuffer = new StringBuffer();

		// Each total is derived from the one before it, before the remainders below replace them,
		// so the order of these two groups matters.
		long seconds = timeInMs / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;

		timeInMs = timeInMs % 1000;
		seconds = seconds % 60;
		minutes = minutes % 60;
		hours = hours % 24;

		boolean impDias = true;
		boolean impHoras = true;
		boolean impMin = true;
		boolean impSeg = true;

		// Omite as unidades maiores enquanto forem zero
		if(days == 0) {
			impDias = false;
			if(hours == 0) {
				impHoras = false;
				if(minutes == 0) {
					impMin = false;
					if(seconds == 0) {
						impSeg = false;
					}
				}
			}
		}

		// Only leading zero units are dropped; once a larger unit is nonzero every smaller one
		// prints even when zero, so 3,600,000 ms gives "1h0min0s0ms".
		if(impDias) {
			strBuffer.append(days);
			strBuffer.append("dias");
		}
		if(impHoras) {
			strBuffer.append(hours);
			strBuffer.append("h");
		}
		if(impMin) {
			strBuffer.append(minutes);
			strBuffer.append("min");
		}
		if(impSeg) {
			strBuffer.append(seconds);
			strBuffer.append("s");
		}

		// Milliseconds always print, so 500 gives "500ms" and 0 gives "0ms".
		strBuffer.append(timeInMs);
		strBuffer.append("ms");

		return strBuffer.toString();
	}
	
	// Fecha o EntityManager depois de timeToLive ms sem uso; cada uso reinicia a contagem
	private class MyCloseThread extends Thread {
		/**
		 * Sleep length for each round, fixed to timeToLive when the thread is built.
		 */
		private long time;
		/**
		 * Read and written only through synchronized accessors, since both this thread and caller
		 * threads touch it.
		 */
		private boolean closeEM = false;
		
		public MyCloseThread() {
			time = timeToLive;
		}
		
		@Override
		public void run() {
			// Each round sleeps a full interval; the loop ends once closeEM is true at the top of
			// a round.
			while(!getCloseEM()) {
				// An interrupt from maisTempo lands in the catch below with closeEM false, so the
				// loop sleeps a fresh full interval, which is how each call restarts the
				// countdown; an interrupt from parar leaves closeEM true and ends the loop.
				try {
					sleep(time);
					// The flag is set before closing because close calls parar, which interrupts
					// this same thread; with the flag already true the loop still exits after
					// close returns.
					setCloseEM(true);
					MyEntityManager.this.close();
				}catch(InterruptedException e) {
					
				}
			}
		}
		
		/**
		 * Clears the flag before interrupting, so the woken loop keeps going; once the loop has
		 * ended, neither step restarts it.
		 */
		private synchronized void maisTempo() {
			setCloseEM(false);
			interrupt();
		}
		
		/**
		 * Sets the flag before interrupting, so the woken loop sees it and stops.
		 */
		private synchronized void parar() {
			setCloseEM(true);
			interrupt();
		}
		
		private synchronized boolean getCloseEM() {
			return closeEM;
		}
		
		private synchronized void setCloseEM(boolean closeEM) {
			this.closeEM = closeEM;
		}
	}

	@Override
	public <T> EntityGraph<T> createEntityGraph(Class<T> classe) {
		EntityGraph<T> t = em.createEntityGraph(classe);
		close.maisTempo();
		return t;
	}

	@Override
	public EntityGraph<?> createEntityGraph(String nome) {
		EntityGraph<?> t = em.createEntityGraph(nome);
		close.maisTempo();
		return t;
	}

	@Override
	public StoredProcedureQuery createNamedStoredProcedureQuery(String nome) {
		StoredProcedureQuery s = em.createNamedStoredProcedureQuery(nome);
		close.maisTempo();
		return s;
	}

	@Override
	public Query createQuery(CriteriaUpdate consulta) {
		Query q = em.createQuery(consulta);
		close.maisTempo();
		return q;
	}

	@Override
	public Query createQuery(CriteriaDelete consulta) {
		Query q = em.createQuery(consulta);
		close.maisTempo();
		return q;
	}

	@Override
	public StoredProcedureQuery createStoredProcedureQuery(String nome) {
		StoredProcedureQuery s = em.createStoredProcedureQuery(nome);
		close.maisTempo();
		return s;
	}

	public StoredProcedureQuery createStoredProcedureQuery(String nome,
														   @SuppressWarnings("rawtypes") Class... classesResultado) {
		StoredProcedureQuery s = em.createStoredProcedureQuery(nome, classesResultado);
		close.maisTempo();
		return s;
	}

	public StoredProcedureQuery createStoredProcedureQuery(String nome, String... camposResultado) {
		StoredProcedureQuery s = em.createStoredProcedureQuery(nome, camposResultado);
		close.maisTempo();
		return s;
	}

	public EntityGraph<?> getEntityGraph(String nome) {
		EntityGraph<?> t = em.getEntityGraph(nome);
		close.maisTempo();
		return t;
	}

	public <T> List<EntityGraph<? super T>> getEntityGraphs(Class<T> classe) {
		List<EntityGraph<? super T>> t = em.getEntityGraphs(classe);
		close.maisTempo();
		return t;
	}

	@Override
	public boolean isJoinedToTransaction() {
		// Like every wrapped query of state here, this also counts as use and resets the timer.
		boolean juntado = em.isJoinedToTransaction();
		close.maisTempo();
		return juntado;
	}
}
