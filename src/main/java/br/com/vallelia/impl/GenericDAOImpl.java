/*
 * Generic JPA and Hibernate data access for one entity type T with key ID: finders by criteria, by
 * example and by named query, saves, deletes, bulk update and delete by example, and HQL
 * execution. Many public operations come in pairs. One opens its own EntityManager, begins a
 * transaction, delegates to an overload that takes an EntityManager or a Transacao, then commits
 * or rolls back and closes the manager; the other works inside a manager the caller supplies and
 * neither commits nor closes it. EntityManagerFactory instances are cached statically per
 * persistence unit and share one property map, and managers come from createEntityManager, which
 * reuses a thread's open MyEntityManager. Hibernate and JPA exceptions are translated into the
 * ExcecaoBanco hierarchy, and the save and delete paths run overridable before and after hooks and
 * then log through the configured AbstractLogger.
 */
package br.com.vallelia.impl;

import br.com.vallelia.dao.CriterioOrdenacao;
import br.com.vallelia.dao.Entidade;
import br.com.vallelia.dao.GenericDAO;
import br.com.vallelia.dao.PageList;
import br.com.vallelia.dao.Transacao;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBanco;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBancoConexao;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBancoEntidadeNaoEncontrada;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBancoEntidadeNaoGerenciada;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBancoEntidadeReferenciada;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBancoValorColuna;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBancoViolacaoIntegridade;
import br.com.vallelia.logger.AbstractLogger;
import br.com.vallelia.logger.TipoOperacao;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CacheRetrieveMode;
import javax.persistence.CacheStoreMode;
import javax.persistence.Column;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.EntityTransaction;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Persistence;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.RollbackException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.Criteria;
import org.hibernate.PropertyValueException;
import org.hibernate.Session;
import org.hibernate.collection.internal.PersistentBag;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.JDBCConnectionException;
import org.hibernate.internal.CriteriaImpl;
import org.hibernate.internal.SessionImpl;
import org.hibernate.loader.OuterJoinLoader;
import org.hibernate.loader.criteria.CriteriaLoader;
import org.hibernate.persister.entity.OuterJoinLoadable;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.query.Query;
import org.hibernate.query.internal.QueryImpl;
import org.hibernate.query.spi.ScrollableResultsImplementor;

/**
 * T must implement Entidade so that getIdentificador() can drive insert-or-update detection and
 * deletion by reference; ID is the key type used by findById and by the unchecked cast in getId.
 */
public class GenericDAOImpl<T extends Entidade, ID extends Serializable>
		implements
			GenericDAO<T, ID>
{

	/**
	 * Fixed messages passed as the first ExcecaoBanco argument for unclassified failures, argument
	 * errors and persistence errors respectively.
	 */
	public static final String MSG_ERRO_GERAL = "Erro indeterminado na camada de persistência";
	public static final String MSG_ERRO_ARGUMENTOS = "Erro de argumentos";
	public static final String MSG_ERRO_PERSISTENCIA = "Erro de persistência";

	/**
	 * Shared by every factory built in getEntityManagerFactory and by every manager built in
	 * createEntityManager; it is filled only in the static block below.
	 */
	private final static HashMap<String, Object> propriedadesEntityManager = new HashMap<String, Object>();
	/**
	 * Factory cache keyed by persistence unit name. It is read and written only inside the
	 * synchronized static getEntityManagerFactory, so each unit gets one factory no matter how
	 * many DAO instances exist.
	 */
	private final static HashMap<String, EntityManagerFactory> mapaEntityManagerFactory = new HashMap<String, EntityManagerFactory>();

	/**
	 * Entity class, resolved once at construction; used for find, for criteria roots and in error
	 * messages.
	 */
	protected final Class<T> persistentClass;
	/**
	 * Key class, kept for getEntityIdClass and for the message built when findById receives an id
	 * of the wrong type.
	 */
	protected final Class<ID> keyClass;

	/**
	 * Read once at construction, so the annotation scan in readPersistenceUnitName does not run
	 * for every manager.
	 */
	private final String persistenceUnitName;

	/**
	 * Filled lazily on the first createEntityManager call from the static cache, so all DAOs of
	 * one unit end up holding the same factory object.
	 */
	private EntityManagerFactory entityManagerFactory;

	/**
	 * Per-thread slot read by createEntityManager: if it holds a manager that is still open, that
	 * manager is returned instead of a new one.
	 */
	private static ThreadLocal<MyEntityManager> threadEntityManager = new ThreadLocal<MyEntityManager>();

	static
	{
		// BYPASS makes reads skip the shared second-level cache, and REFRESH makes rows read from
		// the database overwrite cached entries.
		propriedadesEntityManager.put("javax.persistence.cache.retrieveMode",
				CacheRetrieveMode.BYPASS);
		propriedadesEntityManager.put("javax.persistence.cache.storeMode",
				CacheStoreMode.REFRESH);
		// Isolation level handed to Hibernate for its connections; createEntityManager afterwards
		// sets READ_COMMITTED on each manager's connection.
		propriedadesEntityManager.put("hibernate.connection.isolation",
				Connection.TRANSACTION_READ_UNCOMMITTED);
		// Names FuncoesNolock as the Hibernate metadata builder contributor, which Hibernate
		// applies when each factory is built.
		propriedadesEntityManager.put("hibernate.metadata_builder_contributor",
				FuncoesNolock.class.getName());
	}

	/**
	 * Resolves T and ID from the generic superclass, climbing the hierarchy until one is found.
	 * For PessoaDAO extends GenericDAOImpl<Pessoa, Long>, getGenericSuperclass() is
	 * GenericDAOImpl<Pessoa, Long>, giving Pessoa and Long. For SubDAO extends PessoaDAO, the
	 * first cast fails because PessoaDAO is a plain Class, and the loop retries from PessoaDAO. A
	 * subclass must therefore bind both type arguments to plain classes somewhere up its chain.
	 */
	public GenericDAOImpl()
	{
		Class classe = this.getClass();
		Class entidade = null;
		Class identificador = null;

		boolean testarPai = true;

		while (testarPai)
		{
			try
			{
				entidade = (Class<T>) ((ParameterizedType) classe.getGenericSuperclass())
						.getActualTypeArguments()[0];
				identificador = (Class<ID>) ((ParameterizedType) classe
						.getGenericSuperclass()).getActualTypeArguments()[1];
				testarPai = false;
			}
			catch (ClassCastException cce)
			{
				// Either the parent is not parameterized or an argument is not a plain Class; move
				// one level up and try again.
				classe = classe.getSuperclass();
			}
		}

		this.persistentClass = entidade;
		this.keyClass = identificador;

		// Read after the type arguments are known; the unit name selects the cached factory that
		// createEntityManager will use.
		this.persistenceUnitName = readPersistenceUnitName();
		// The default logger prints every save and delete to standard output until a subclass
		// calls setLogger.
		setLogger(new LoggerPrintOnly());
	}

	/**
	 * Skips the reflective type lookup when the caller already has both classes, but still reads
	 * the unit name from this class's annotations.
	 */
	public GenericDAOImpl(Class<T> classeEntidade, Class<ID> classeId)
	{
		this.persistentClass = classeEntidade;
		this.keyClass = classeId;
		this.persistenceUnitName = readPersistenceUnitName();
		setLogger(new LoggerPrintOnly());
	}

	/**
	 * Runs inside the caller's transaction: there is no begin, commit or close here, and the
	 * manager stays owned by the Transacao.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<T> findAll(Transacao transacao,
			CriterioOrdenacao... criteriosOrdenacao) throws ExcecaoBanco
	{
		// An empty varargs array, meaning the call passed no orderings, falls back to
		// getOrdenacaoPadrao(). An explicit null array is kept as is, and addOrderListInCriteria
		// then adds no order at all.
		if (criteriosOrdenacao != null && criteriosOrdenacao.length == 0)
			criteriosOrdenacao = getOrdenacaoPadrao();

		// Throws ExcecaoBanco when transacao is null or is not a TransacaoJPA.
		TransacaoJPA t = checkTransacaoJPA(transacao);
		return findByCriteria(t.getEntityManager(), new Criterion[0],
				criteriosOrdenacao);
	}

	/**
	 * Opens and closes its own manager through findByCriteria without starting a transaction, and
	 * translates JPA errors into ExcecaoBanco subtypes.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<T> findAll(CriterioOrdenacao... criteriosOrdenacao)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{
		if (criteriosOrdenacao != null && criteriosOrdenacao.length == 0)
			criteriosOrdenacao = getOrdenacaoPadrao();

		try
		{
			return findByCriteria(new Criterion[0], criteriosOrdenacao);
		}
		catch (PersistenceException e)
		{
			// A connection failure is unwrapped two levels so that ExcecaoBancoConexao carries the
			// driver-level cause; any other PersistenceException is kept whole as the cause.
			if (e.getCause() instanceof JDBCConnectionException)
				throw new ExcecaoBancoConexao(
						e.getCause().getCause());
			else
				throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA, e);
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
	}

	/**
	 * Uses the caller's manager and leaves it open; errors are translated the same way as in the
	 * overload above.
	 */
	@Override
	public List<T> findAll(EntityManager em,
			CriterioOrdenacao... criteriosOrdenacao) throws ExcecaoBancoConexao,
			ExcecaoBanco
	{
		if (criteriosOrdenacao != null && criteriosOrdenacao.length == 0)
			criteriosOrdenacao = getOrdenacaoPadrao();

		try
		{
			return findByCriteria(em, new Criterion[0], criteriosOrdenacao);
		}
		catch (PersistenceException e)
		{
			if (e.getCause() instanceof JDBCConnectionException)
				throw new ExcecaoBancoConexao(
						e.getCause().getCause());
			else
				throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA, e);
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
	}

	/**
	 * Paged variant. first and max take effect only when positive, and count=true adds a row-count
	 * query whose result becomes the PageList total; without it the total is -1.
	 */
	@Override
	public PageList<T> findAll(int first, int max, boolean count,
			CriterioOrdenacao... criteriosOrdenacao) throws ExcecaoBancoConexao,
			ExcecaoBanco
	{
		if (criteriosOrdenacao != null && criteriosOrdenacao.length == 0)
			criteriosOrdenacao = getOrdenacaoPadrao();

		return findByCriteria(first, max, count, new Criterion[0],
				criteriosOrdenacao);
	}

	/**
	 * Wraps the EntityManager overload in its own manager and transaction. The transaction is
	 * committed on success, rolled back on failure, and the manager is closed in every case.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public PageList<T> findByExample(T instanciaExemplo, int first, int max,
			boolean count, CriterioOrdenacao... criteriosOrdenacao)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{
		PageList<T> lista = null;
		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();

		if (criteriosOrdenacao != null && criteriosOrdenacao.length == 0)
			criteriosOrdenacao = getOrdenacaoPadrao();

		try
		{
			transaction.begin();
			lista = findByExample(instanciaExemplo, first, max, count, aEntityManager,
					criteriosOrdenacao);
			// commitTransaction already turns commit RollbackExceptions into ExcecaoBanco
			// subtypes, which the first catch rethrows after the rollback.
			commitTransaction(transaction);
		}
		catch (ExcecaoBanco e)
		{
			rollbackTransaction(transaction);
			throw e;
		}
		catch (RollbackException rollbackException)
		{
			rollbackTransaction(transaction);
			// Maps the cause chain: a PropertyValueException is a column value error; a
			// PersistenceException wrapping a ConstraintViolationException is an integrity
			// violation; a connection failure is a connection error; anything else is a generic
			// persistence or general error.
			if (rollbackException.getCause() instanceof PropertyValueException)
				throw new ExcecaoBancoValorColuna(
						rollbackException.getCause());
			else if (rollbackException.getCause() instanceof PersistenceException)
			{
				if (rollbackException.getCause().getCause() instanceof ConstraintViolationException)
					throw new ExcecaoBancoViolacaoIntegridade(
							rollbackException.getCause().getCause());
				else if (rollbackException.getCause() instanceof JDBCConnectionException)
					throw new ExcecaoBancoConexao(
							rollbackException.getCause().getCause());
				else
					throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA,
							rollbackException.getCause());
			}
			else
				throw new ExcecaoBanco(
						MSG_ERRO_GERAL, rollbackException.getCause());
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}
		return lista;
	}

	/**
	 * Unpaged form: opens its own manager and transaction, delegates to the manager overload,
	 * commits, and always closes the manager.
	 */
	@Override
	public List<T> findByExample(T instanciaExemplo,
			CriterioOrdenacao... criteriosOrdenacao) throws ExcecaoBancoConexao,
			ExcecaoBanco
	{
		List<T> lista = null;
		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();

		if (criteriosOrdenacao != null && criteriosOrdenacao.length == 0)
			criteriosOrdenacao = getOrdenacaoPadrao();

		try
		{
			transaction.begin();
			lista = findByExample(instanciaExemplo, aEntityManager, criteriosOrdenacao);
			commitTransaction(transaction);
		}
		catch (ExcecaoBanco e)
		{
			rollbackTransaction(transaction);
			throw e;
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}
		return lista;
	}

	@Override
	public List<T> findByExample(T instanciaExemplo, EntityManager aEntityManager,
			CriterioOrdenacao... criteriosOrdenacao) throws ExcecaoBancoConexao,
			ExcecaoBanco
	{

		if (criteriosOrdenacao != null && criteriosOrdenacao.length == 0)
			criteriosOrdenacao = getOrdenacaoPadrao();

		// Passes -1, -1 and false, so no offset, no limit and no count query are applied, and
		// returns only the inner list.
		return this.findByExample(instanciaExemplo, -1, -1, false,
				aEntityManager, criteriosOrdenacao).getListaInterna();
	}

	/**
	 * Main example query. When count is true, a second Criteria is built independently from the
	 * same example, its orderings are removed, and a rowCount projection gives the total. The
	 * first Criteria then receives first and max and returns the page. Example: first=20, max=10,
	 * count=true returns at most the 21st to 30th matching rows plus the number of all matching
	 * rows.
	 */
	@SuppressWarnings(
	{
			"unchecked", "rawtypes"
	})
	public PageList<T> findByExample(T instanciaExemplo, int first, int max,
			boolean count, EntityManager aEntityManager,
			CriterioOrdenacao... criteriosOrdenacao) throws ExcecaoBancoConexao,
			ExcecaoBanco
	{
		if (criteriosOrdenacao != null && criteriosOrdenacao.length == 0)
			criteriosOrdenacao = getOrdenacaoPadrao();
		try
		{
			Criteria crit = createQueryCriteriaByExample(instanciaExemplo,
					criteriosOrdenacao, aEntityManager);

			long total = -1;
			if (count)
			{
				// Built as a separate Criteria so that the projection and the removed orderings do
				// not touch crit, which still needs both its ordering and its paging.
				Criteria critCount = createQueryCriteriaByExample(instanciaExemplo,
						criteriosOrdenacao, aEntityManager);
				// Every ordering is stripped from the count Criteria, so the count SQL carries no
				// ORDER BY.
				for (Iterator ordens = ((CriteriaImpl) critCount).iterateOrderings(); ordens.hasNext();)
				{
					ordens.next();
					ordens.remove();
				}
				critCount.setProjection(Projections.rowCount());
				total = (Long) critCount.uniqueResult();
			}

			// Zero and negative values mean no offset and no limit; the list overloads pass -1 for
			// both.
			if (first > 0)
				crit.setFirstResult(first);
			if (max > 0)
				crit.setMaxResults(max);

			List<T> result = crit.list();

			return new PageList<T>(result, total);
		}
		catch (ExcecaoBanco e)
		{
			throw e;
		}
		catch (PersistenceException e)
		{
			if (e.getCause() instanceof JDBCConnectionException)
				throw new ExcecaoBancoConexao(
						e.getCause().getCause());
			else
				throw new ExcecaoBanco(
						MSG_ERRO_PERSISTENCIA, e);
		}
		catch (IllegalArgumentException e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_ARGUMENTOS, e);
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
	}

	/**
	 * Own manager and transaction around findById(id, em). A missing row yields null, not an
	 * exception.
	 */
	@Override
	public T findById(ID id) throws ExcecaoBancoConexao, ExcecaoBanco
	{
		T item = null;
		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();
		try
		{
			transaction.begin();
			item = findById(id, aEntityManager);
			commitTransaction(transaction);
		}
		catch (ExcecaoBanco e)
		{
			rollbackTransaction(transaction);
			throw e;
		}
		catch (RollbackException rollbackException)
		{
			rollbackTransaction(transaction);
			if (rollbackException.getCause() instanceof PropertyValueException)
				throw new ExcecaoBancoValorColuna(
						rollbackException.getCause());
			else if (rollbackException.getCause() instanceof PersistenceException)
			{
				if (rollbackException.getCause().getCause() instanceof ConstraintViolationException)
					throw new ExcecaoBancoViolacaoIntegridade(
							rollbackException.getCause().getCause());
				else if (rollbackException.getCause() instanceof JDBCConnectionException)
					throw new ExcecaoBancoConexao(
							rollbackException.getCause().getCause());
				else
					throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA,
							rollbackException.getCause());
			}
			else
				throw new ExcecaoBanco(
						MSG_ERRO_GERAL, rollbackException.getCause());
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}
		return item;
	}

	/**
	 * Begins a transaction on the caller's manager if none is active and leaves it open.
	 * EntityManager.find returns null when no row has that id.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T findById(ID id, EntityManager aEntityManager)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{
		try
		{
			if (!aEntityManager.getTransaction().isActive())
				aEntityManager.getTransaction().begin();
			return aEntityManager.find(persistentClass, id);
		}
		catch (PersistenceException e)
		{
			if (e.getCause() instanceof JDBCConnectionException)
				throw new ExcecaoBancoConexao(
						e.getCause().getCause());
			else
				throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA, e);
		}
		catch (IllegalArgumentException e)
		{
			// JPA find raises IllegalArgumentException when the id is null or is not of the
			// entity's key type, so the message names both the entity class and the expected key
			// class.
			throw new ExcecaoBanco("Erro de argumentos - "
					+ "provavelmente o Id passado para busca é nulo ou não é do tipo da chave da entidade "
					+ persistentClass.getName() + " (tipo " + keyClass.getName()
					+ " esperado)", e);
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
	}

	/**
	 * Named query with positional parameters that returns T. A null orders array means
	 * queryComOrder appends no extra order by.
	 */
	@Override
	public PageList<T> findByNamedQuery(String name, Object[] params,
			int first, int max, boolean count) throws ExcecaoBancoConexao,
			ExcecaoBanco
	{

		CriterioOrdenacao[] c = null;
		return findByNamedQuery(name, params, first, max, count, c);
	}

	@Override
	public PageList<T> findByNamedQuery(String name, Object[] params,
			int first, int max, boolean count, CriterioOrdenacao[] orders)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{

		// Requests a single result class, getEntityClass(), and takes the one PageList produced
		// for it.
		return (PageList<T>) findByNamedQuery(name, params, first, max, count, orders,
				getEntityClass())[0];
	}

	@Override
	public List<T> findByNamedQuery(String name, Object[] params)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{
		CriterioOrdenacao[] c = null;
		return findByNamedQuery(name, params, c);
	}

	@Override
	public List<T> findByNamedQuery(String name, Object[] params,
			CriterioOrdenacao[] orders) throws ExcecaoBancoConexao, ExcecaoBanco
	{
		// -1, -1 and false turn off paging and counting, so only the inner list is returned.
		return findByNamedQuery(name, params, -1, -1, false, orders)
				.getListaInterna();
	}

	@Override
	public List<?>[] findByNamedQuery(String name, Object[] params,
			Class<?>... classes) throws ExcecaoBancoConexao, ExcecaoBanco
	{

		CriterioOrdenacao[] c = null;
		return findByNamedQuery(name, params, c, classes);
	}

	@Override
	public List<?>[] findByNamedQuery(String name, Object[] params,
			CriterioOrdenacao[] orders, Class<?>... classes)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{

		// Each PageList holds one column of the result rows, in the same order as classes; the
		// wrappers are dropped and their inner lists are returned.
		PageList[] ret = findByNamedQuery(name, params, -1, -1, false, orders, classes);

		List[] listasRetorno = new List[ret.length];

		for (int i = 0; i < ret.length; i++)
		{
			listasRetorno[i] = ret[i].getListaInterna();
		}
		return listasRetorno;
	}

	/**
	 * Conta a quantidade de registros de uma consulta, reescrevendo-a como
	 * select count(*) (ou count(distinct campos)) from ... where ..., sem o
	 * order by.
	 * 
	 * Grupos da expressão: (1) distinct, (2) campos do select, (3) from,
	 * (4) where, (5) group by, (6) having, (7) order by. Consultas com group by
	 * não são suportadas.
	 */

	@SuppressWarnings("unchecked")
	protected final Long getCountQueryFor(Query query, EntityManager em,
			Object[] numberedParams, Map<String, ?> namedParams)
			throws ExcecaoBanco
	{

		try
		{

			// The rewrite works on the HQL text held by Hibernate's query implementation.
			String hql = ((QueryImpl) query).getQueryString();
			// Keywords are spelled letter by letter with both cases, so select, distinct and from
			// match in any case. Group 2 is lazy, so it ends at the first from keyword.
			String regexSelect = "^\\s*[sS][eE][lL][eE][cC][tT]\\b\\s*(?:(\\b[dD][iI][sS][tT][iI][nN][cC][tT]\\b)?\\s*(.*?))"
					+ "\\s+[fF][rR][oO][mM]\\b";
			// Example: for 'select distinct p.nome from Pessoa p where p.idade > ?1 order by
			// p.nome', group 1 is 'distinct', group 2 is 'p.nome', group 3 is 'Pessoa p', group 4
			// is 'p.idade > ?1' and group 7 is 'p.nome'. The count query becomes 'select
			// count(distinct p.nome) from Pessoa p where p.idade > ?1'.
			String regex = regexSelect
					+ "\\s+(\\S+(?:\\s+\\S+)*?)\\s*"
					+ "(?:\\b[wW][hH][eE][rR][eE]\\s+(.*?))?\\s*"
					+ "(?:\\bgroup\\s+by\\b\\s+(.*?)\\s*(?:\\bhaving\\b\\s+(.*?))?)?\\s*"
					+ "(?:\\border\\s+by\\b\\s+(.+))?" + "\\s*$";

			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(hql);

			// The boolean returned by find() is not checked. With no match, group(1) throws
			// IllegalStateException, which ends up as the general ExcecaoBanco below.
			matcher.find();

			String distinct = matcher.group(1);
			String camposSelect = matcher.group(2);

			String from = matcher.group(3);
			String where = matcher.group(4);
			String groupBy = matcher.group(5);

			// The rewritten text would leave GROUP BY out and count rows instead of groups, so
			// grouped queries are refused and the message points the caller to the scroll path.
			if (groupBy != null)
				throw new ExcecaoBanco("Não dá para contar por esse meio; tente usar scroll.", null);

			// The order by and having parts are dropped. With distinct, only the selected
			// expressions are counted distinctly.
			String hqlCount = new StringBuffer(hql.length())
					.append("select ")
					.append(distinct == null ? "count(*)" : "count(distinct " + camposSelect + ")")
					.append(" from ")
					.append(from)
					.append(where == null ? "" : " where " + where)
					.toString();

			Session session = em.unwrap(Session.class);

			Query queryCount = session.createQuery(hqlCount);

			// Named values that are Lists are bound as collection parameters, the form an IN
			// clause needs; all other values are bound as single values.
			if (namedParams != null)
			{
				for (Map.Entry<String, ?> param : namedParams.entrySet())
					if (param.getValue() instanceof List)
					{
						queryCount.setParameterList(param.getKey(),
								(List) param.getValue());
					}
					else
					{
						queryCount.setParameter(param.getKey(), param.getValue());
					}
			}
			// Positional values are bound to ordinals starting at 1, so numberedParams[0] fills
			// ?1.
			if (numberedParams != null)
				for (int i = 0; i < numberedParams.length; i++)
				{
					queryCount.setParameter(i + 1, numberedParams[i]);
				}

			// A count query yields one row. The empty-list branch below turns a missing row into
			// 0.
			queryCount.setMaxResults(1);

			List results = queryCount.list();

			long total;
			if (results.isEmpty())
				total = 0;
			else
				total = ((Long) results.get(0)).longValue();

			return total;
		}
		catch (ExcecaoBanco e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
	}

	/**
	 * Escolhe um trecho da ScrollableResults.
	 * 
	 * @param query
	 *            Query para escolher o trecho (lista) escolhido via
	 *            first/max/count
	 * @param first
	 *            primeira posição do ResultSet a ser aberto. Se não válido,
	 *            considerar o primeiro dele
	 * @param max
	 *            Quantidade máxima de resultados que ele deverá utilizar
	 * @param classes
	 *            Classes que vieram no SELECT para converter a lista adquirida
	 *            em um array de listas já tratadas com os cast internos e
	 *            objetos ok por causa do next() que ele fará. A ordem deve ser
	 *            referente à do SELECT feito.
	 */
	@SuppressWarnings(
	{
			"rawtypes", "unchecked"
	})
	protected final PageList[] doScroll(Query query, int first, int max,
			Class<?>... classes)
	{
		// Opens a scrollable cursor over the whole result. Paging is done by moving the cursor
		// rather than through setFirstResult or setMaxResults, so the total can also be read from
		// the last row.
		ScrollableResultsImplementor implementor = ((QueryImpl) query).scroll();

		// Iterar a partir do número do first
		int posicaoInicial = (first > 0 ? first : 0);
		int quantidade = 0;
		List resultado = new ArrayList();
		long total = -1;

		// Row numbers are zero-based. With first=20 and max=10, rows 20 to 29 are read; at row 30
		// setRowNumber succeeds but quantidade is already 10, so the loop stops. quantidade is
		// incremented only after setRowNumber succeeds, and a negative max reads to the end.
		for (int posicao = posicaoInicial; implementor.setRowNumber(posicao)
				&& (quantidade++ < max || max < 0); posicao++)
		{
			resultado.add(implementor.get());

			// Reaching the last row inside the page fixes the total at once; for example, a last
			// row numbered 24 gives 25.
			if (implementor.isLast())
			{
				total = implementor.getRowNumber() + 1;
				break;
			}
		}

		// Otherwise the cursor jumps to the end to learn the size. last() is false only for an
		// empty result, which gives a total of 0.
		if (total == -1)
			if (implementor.last())
				total = implementor.getRowNumber() + 1;
			else
				total = 0;

		// The cursor is closed before the rows are split by class; the rows already read stay in
		// resultado.
		implementor.close();

		PageList lista = new PageList(resultado, total);
		// Because lista is a PageList, tratarParaNamedQuery copies its total into every per-class
		// list it returns.
		List[] result = tratarParaNamedQuery(lista, classes);

		PageList[] retorno = new PageList[result.length];

		for (int i = 0; i < result.length; i++)
			retorno[i] = (PageList) result[i];

		return retorno;
	}

	@SuppressWarnings(
	{
			"unchecked"
	})
	@Override
	public PageList<?>[] findByNamedQuery(String name, Object[] params,
			int first, int max, boolean count, Class<?>... classes)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{
		CriterioOrdenacao[] c = null;
		return findByNamedQuery(name, params, first, max, count, c, classes);
	}
	
	/**
	 * Returns a new query built from q's HQL, with every select rewritten to start with the
	 * nolock() marker column and an optional order by appended. Example: 'select distinct p from
	 * Pessoa p where p.id in (select q.id from Q q)' becomes, spacing aside, 'select
	 * nolockdistinct(), p from Pessoa p where p.id in (select q.id from Q q)'. Any failure is
	 * wrapped in ExcecaoBanco.
	 */
	protected Query queryComOrder(Query q, EntityManager em, CriterioOrdenacao[] orders) throws ExcecaoBanco
	{
		try
		{
			// NOLOCK
			String hql = q.getQueryString();

			// Step one prefixes every select word in the text, including the select of each
			// subquery.
			hql = hql.replaceAll("\\b[sS][eE][lL][eE][cC][tT]\\b", "select nolock(), ");
			// A distinct that directly follows the inserted marker is folded into
			// nolockdistinct(), so the distinct keyword no longer stands after select.
			hql = hql.replaceAll("[sS][eE][lL][eE][cC][tT][\\s]*[nN][oO][lL][oO][cC][kK][\\(][\\)][\\,][\\s]*[dD][iI][sS][tT][iI][nN][cC][tT]",
			"select nolockdistinct(), ");
			
			// IN ()
			hql = hql.replaceAll("[iI][nN][\\s]*[\\(][\\s\\w\\d]*[sS][eE][lL][eE][cC][tT][\\s]*[nN][oO][lL][oO][cC][kK][\\(][\\)][\\,]",
			"in (select ");
			// A subquery opened by 'in (' loses the marker again, whether it is the plain form or
			// the distinct form, and becomes a plain select.
			hql = hql.replaceAll("[iI][nN][\\s]*[\\(][\\s\\w\\d]*[sS][eE][lL][eE][cC][tT][\\s]*[nN][oO][lL][oO][cC][kK][dD][iI][sS][tT][iI][nN][cC][tT][\\(][\\)][\\,]",
			"in (select ");
			
			// =()
			hql = hql.replaceAll("[\\=][\\s]*[\\(][\\s\\w\\d]*[sS][eE][lL][eE][cC][tT][\\s]*[nN][oO][lL][oO][cC][kK][\\(][\\)][\\,]",
			"= (select ");
			// The same undo applies to a subquery opened by '= ('.
			hql = hql.replaceAll("[\\=][\\s]*[\\(][\\s\\w\\d]*[sS][eE][lL][eE][cC][tT][\\s]*[nN][oO][lL][oO][cC][kK][dD][iI][sS][tT][iI][nN][cC][tT][\\(][\\)][\\,]",
			"= (select ");
			
			// ,()
			hql = hql.replaceAll("[\\,][\\s]*[\\(][\\s\\w\\d]*[sS][eE][lL][eE][cC][tT][\\s]*[nN][oO][lL][oO][cC][kK][\\(][\\)][\\,]",
			", (select ");
			// The same undo applies to a subquery opened by ', (', such as a subquery in a select
			// list or in a function argument.
			hql = hql.replaceAll("[\\,][\\s]*[\\(][\\s\\w\\d]*[sS][eE][lL][eE][cC][tT][\\s]*[nN][oO][lL][oO][cC][kK][dD][iI][sS][tT][iI][nN][cC][tT][\\(][\\)][\\,]",
			", (select ");
			
			// exists()
			hql = hql.replaceAll("[eE][xX][iI][sS][tT][sS][\\s]*[\\(][\\s\\w\\d]*[sS][eE][lL][eE][cC][tT][\\s]*[nN][oO][lL][oO][cC][kK][\\(][\\)][\\,]",
			"exists (select ");
			// The same undo applies to a subquery inside exists (.
			hql = hql.replaceAll("[eE][xX][iI][sS][tT][sS][\\s]*[\\(][\\s\\w\\d]*[sS][eE][lL][eE][cC][tT][\\s]*[nN][oO][lL][oO][cC][kK][dD][iI][sS][tT][iI][nN][cC][tT][\\(][\\)][\\,]",
			"exists (select ");
			
			// nvl()
			hql = hql.replaceAll("[nN][vV][lL][\\(][\\s\\w\\d]*[\\(][\\s\\w\\d]*[sS][eE][lL][eE][cC][tT][\\s]*[nN][oO][lL][oO][cC][kK][\\(][\\)][\\,]",
			"nvl ((select ");
			// The same undo applies to nvl whose first argument is a parenthesised subquery; a
			// comma before the parenthesis does not match this pattern.
			hql = hql.replaceAll("[nN][vV][lL][\\(][\\s\\w\\d]*[\\(][\\s\\w\\d]*[sS][eE][lL][eE][cC][tT][\\s]*[nN][oO][lL][oO][cC][kK][dD][iI][sS][tT][iI][nN][cC][tT][\\(][\\)][\\,]",
			"nvl ((select ");
			
			// The rewritten text is compiled into a fresh query on the manager's session. q is
			// left as it was, so parameters must be bound on the returned query.
			Session session = em.unwrap(Session.class);
			
			if (orders == null || orders.length == 0)
			{
				return session.createQuery(hql);
			}
			else
			{
				List<String> values = new ArrayList<String>();
				// Entries that are null or have no field name are skipped; each kept entry becomes
				// 'campo ASC ' or 'campo DESC '.
				for (CriterioOrdenacao order : orders)
				{
					if (order == null || order.getCampo() == null)
						continue;
					String value = order.getCampo() +
									(order.isAsc()
										? " ASC "
										: " DESC ");
					values.add(value);
				}
				int size = values.size();
				if (size == 0)
					return session.createQuery(hql);
				
				// Example: orderings nome ascending and idade descending append ' order by nome
				// ASC , idade DESC ' to the HQL.
				hql += " order by "+values.get(0);
				for (int i = 1; i < size; i++)
				{
					hql += ", "+values.get(i);
				}
				
				return session.createQuery(hql);
			}
		} catch (Exception e)
		{
			throw new ExcecaoBanco("Erro ao tentar usar order em uma Query.", e);
		}
	}

	/**
	 * Own manager and transaction; positional params bind ?1, ?2 and so on in array order. With
	 * count=true, the page and the total come from doScroll and first and max are never set on the
	 * query. Otherwise first and max limit the query, and every returned PageList has a total of
	 * -1.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public PageList<?>[] findByNamedQuery(String name, Object[] params,
			int first, int max, boolean count, CriterioOrdenacao[] orders, Class<?>... classes)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{
		PageList[] retorno = null;
		
		long total = -1;
		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();

		try
		{
			transaction.begin();
			
			Session session = aEntityManager.unwrap(Session.class);

			Query query = session.getNamedQuery(name);
			try
			{
				// If the rewrite or the ordering fails, the exception is dropped and the named
				// query runs exactly as declared, without the marker column or any extra ordering.
				query = queryComOrder(query, aEntityManager, orders);
			} catch (ExcecaoBanco e)
			{
			}

			// params must not be null; params[0] is bound to ordinal 1.
			for (int i = 0; i < params.length; i++)
			{
				query.setParameter(i + 1, params[i]);
			}

			// Realizar a contagem, usar scroll se true:
			if (count)
			{
				retorno = doScroll(query, first, max, classes);
				// Committed here because the early return skips the commit below; the finally
				// block still closes the manager.
				commitTransaction(transaction);
				return retorno;
			}
			else
			{
				if (first > 0)
					query.setFirstResult(first);
				if (max > 0)
					query.setMaxResults(max);
			}

			List resultado = query.list();
			PageList lista = new PageList(resultado, total);
			// Splits every row into one list per requested class and checks the types.
			List[] result = tratarParaNamedQuery(lista, classes);
			
			retorno = new PageList[result.length];
			
			for (int i = 0; i < result.length; i++)
				retorno[i] = (PageList) result[i];
			
			commitTransaction(transaction);
		}catch (ClassCastException e)
		{
			// Type or column-count mismatches from tratarParaNamedQuery, and bad parameter
			// bindings, are reported together with the query name.
			this.rollbackTransaction(transaction);
			throw new ExcecaoBanco(
					e.getMessage() + " Verifique a NamedQuery '" + name +
					"' e os locais onde ela é chamada.",
					MSG_ERRO_GERAL, e);
		}catch (IllegalArgumentException e)
		{
			this.rollbackTransaction(transaction);
			throw new ExcecaoBanco(
					e.getMessage() + " Verifique a NamedQuery '" + name +
					"' e os locais onde ela é chamada.",
					MSG_ERRO_GERAL, e);
		}
		catch (IllegalStateException e)
		{
			this.rollbackTransaction(transaction);
			throw new ExcecaoBanco(
					"Chamada de UPDATE ou DELETE num comando que devia ser query.", e);
		}
		catch (PersistenceException e)
		{
			this.rollbackTransaction(transaction);
			if (e.getCause() instanceof JDBCConnectionException)
				throw new ExcecaoBancoConexao(
						e.getCause().getCause());
			else
				throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA, e);
		}
		catch (Exception e)
		{
			this.rollbackTransaction(transaction);
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}
		
		return retorno;
	}

	@SuppressWarnings(
	{
			"rawtypes", "unchecked"
	})
	private List[] tratarParaNamedQuery(List lista, Class[] classes)
			throws IllegalArgumentException, ClassCastException
	{
		boolean page = lista instanceof PageList;
		long total = -1;
		if (page)
		{
			total = ((PageList) lista).getTotal();
		}
		List[] retorno;
		retorno = new List[classes.length];
		for (int i = 0; i < classes.length; i++)
			retorno[i] = new ArrayList();

		for (Iterator iterator = lista.iterator(); iterator.hasNext();)
		{
			Object object = iterator.next();
			if (object instanceof Object[])
			{
				Object[] array = (Object[]) object;
				if (classes.length != array.length - 1)
					throw new IllegalArgumentException(
							"O número das classes usadas como argumento não corresponde ao número de retornos do banco."); //$NON-NLS-1$

				// Null columns are accepted without a type check; a non-null value that is not an
				// instance of its class raises ClassCastException naming both classes.
				for (int i = 0; i < classes.length; i++)
					if (array[i + 1] != null
							&& !classes[i].isInstance(array[i + 1]))
						throw new ClassCastException(
								"Classe '" + classes[i].getName() + "' passada não corresponde à classe do retorno do banco '" //$NON-NLS-1$ //$NON-NLS-2$
										+ array[i + 1].getClass().getName() + "'."); //$NON-NLS-1$
					else
						retorno[i].add(array[i + 1]);
			}
			else
			{
				if (classes.length != 1)
					throw new IllegalArgumentException(
							"O número das classes usadas como argumento não corresponde ao número de retornos do banco."); //$NON-NLS-1$

				if (classes[0].isInstance(object))
					retorno[0].add(object);
				else
					throw new ClassCastException(
							"Classe '" + classes[0].getName() + "' passada não corresponde à classe do retorno do banco '" //$NON-NLS-1$ //$NON-NLS-2$
									+ object.getClass().getName() + "'."); //$NON-NLS-1$

			}
		}

		// A PageList input passes its total to every output list; a plain List input yields plain
		// ArrayLists.
		if (page)
		{
			for (int i = 0; i < retorno.length; i++)
				retorno[i] = new PageList(retorno[i], total);
		}
		return retorno;
	}

	/**
	 * Own manager and transaction around the EntityManager overload, with no extra ordering; a
	 * commit failure is mapped as in findByExample.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public PageList<?>[] findByNamedQueryAndNamedParams(String name,
			Map<String, ?> params, int first, int max, boolean count,
			Class<?>... classes) throws ExcecaoBancoConexao, ExcecaoBanco
	{
		PageList[] lista = null;
		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();

		CriterioOrdenacao[] c = null;

		try
		{
			transaction.begin();
			lista = findByNamedQueryAndNamedParams(name, params, first, max, count, c,
					aEntityManager, classes);
			commitTransaction(transaction);
		}
		catch (ExcecaoBanco e)
		{
			rollbackTransaction(transaction);
			throw e;
		}
		catch (RollbackException rollbackException)
		{
			rollbackTransaction(transaction);
			if (rollbackException.getCause() instanceof PropertyValueException)
				throw new ExcecaoBancoValorColuna(
						rollbackException.getCause());
			else if (rollbackException.getCause() instanceof PersistenceException)
			{
				if (rollbackException.getCause().getCause() instanceof ConstraintViolationException)
					throw new ExcecaoBancoViolacaoIntegridade(
							rollbackException.getCause().getCause());
				else if (rollbackException.getCause() instanceof JDBCConnectionException)
					throw new ExcecaoBancoConexao(
							rollbackException.getCause().getCause());
				else
					throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA,
							rollbackException.getCause());
			}
			else
				throw new ExcecaoBanco(
						MSG_ERRO_GERAL, rollbackException.getCause());
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}
		return lista;
	}

	/**
	 * Works in the caller's manager: it begins a transaction if none is active but neither commits
	 * nor closes. Paging, counting and result splitting follow the same rules as the positional
	 * findByNamedQuery.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public PageList<?>[] findByNamedQueryAndNamedParams(String name,
			Map<String, ?> params, int first, int max, boolean count,
			CriterioOrdenacao[] orders, EntityManager em, Class<?>... classes)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{

		PageList[] retorno = null;

		long total = -1;

		try
		{
			if (!em.getTransaction().isActive())
				em.getTransaction().begin();

			Session session = em.unwrap(Session.class);

			Query query = session.getNamedQuery(name);
			try
			{
				query = queryComOrder(query, em, orders);
			} catch (ExcecaoBanco e)
			{
			}

			// params must not be null. Values that are Lists are bound as collection parameters
			// and all others as single values.
			for (Iterator iterator = params.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry<String, ?> param = (Map.Entry<String, ?>) iterator.next();
				if (param.getValue() instanceof List)
				{
					query.setParameterList(param.getKey(), (List) param.getValue());
				}
				else
				{
					query.setParameter(param.getKey(), param.getValue());
				}
			}

			// Realizar a contagem?, usar scroll se true:
			if (count)
			{
				// Returns straight away; the transaction stays open for the caller.
				return doScroll(query, first, max, classes);
			}
			else
			{
				if (first > 0)
					query.setFirstResult(first);
				if (max > 0)
					query.setMaxResults(max);
			}

			List resultado = query.list();
			PageList lista = new PageList(resultado, total);
			List[] result = tratarParaNamedQuery(lista, classes);
			retorno = new PageList[result.length];
			
			for (int i = 0; i < result.length; i++)
				retorno[i] = (PageList) result[i];
		}
		catch (ClassCastException e)
		{
			throw new ExcecaoBanco(
					e.getMessage() + " Verifique a NamedQuery '" + name +
					"' e os locais onde ela é chamada.",
					MSG_ERRO_GERAL, e);
		}
		catch (IllegalArgumentException e)
		{
			throw new ExcecaoBanco(
					e.getMessage() + " Verifique a NamedQuery '" + name +
					"' e os locais onde ela é chamada.",
					MSG_ERRO_GERAL, e);
		}
		catch (IllegalStateException e)
		{
			throw new ExcecaoBanco(
					"Chamada de UPDATE ou DELETE num comando que devia ser query.", e);
		}
		catch (PersistenceException e)
		{
			if (e.getCause() instanceof JDBCConnectionException)
				throw new ExcecaoBancoConexao(
						e.getCause().getCause());
			else
				throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA, e);
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
		return retorno;
	}

	@Override
	public PageList<T> findByNamedQueryAndNamedParams(String name,
			Map<String, ?> params, int first, int max, boolean count)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{
		CriterioOrdenacao[] c = null;
		return findByNamedQueryAndNamedParams(name, params, first, max, count, c);
	}

	/**
	 * Own manager and transaction; asks for the single class getEntityClass() and returns the
	 * first PageList.
	 */
	@Override
	public PageList<T> findByNamedQueryAndNamedParams(String name,
			Map<String, ?> params, int first, int max, boolean count, CriterioOrdenacao[] orders) throws ExcecaoBancoConexao,
			ExcecaoBanco
	{
		PageList<T> lista = null;
		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();

		try
		{
			transaction.begin();
			lista = (PageList<T>) findByNamedQueryAndNamedParams(name, params, first, max, count, orders,
					aEntityManager, getEntityClass())[0];
			commitTransaction(transaction);
		}
		catch (ExcecaoBanco e)
		{
			rollbackTransaction(transaction);
			throw e;
		}
		catch (RollbackException rollbackException)
		{
			rollbackTransaction(transaction);
			if (rollbackException.getCause() instanceof PropertyValueException)
				throw new ExcecaoBancoValorColuna(
						rollbackException.getCause());
			else if (rollbackException.getCause() instanceof PersistenceException)
			{
				if (rollbackException.getCause().getCause() instanceof ConstraintViolationException)
					throw new ExcecaoBancoViolacaoIntegridade(
							rollbackException.getCause().getCause());
				else if (rollbackException.getCause() instanceof JDBCConnectionException)
					throw new ExcecaoBancoConexao(
							rollbackException.getCause().getCause());
				else
					throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA,
							rollbackException.getCause());
			}
			else
				throw new ExcecaoBanco(
						MSG_ERRO_GERAL, rollbackException.getCause());
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}

		return lista;
	}

	/**
	 * 
	 * Não executa o close do EntityManager, através da interface
	 * {@link GenericDAO} ou invocando este método.
	 */
	@Override
	public PageList<T> findByNamedQueryAndNamedParams(String name,
			Map<String, ?> params, int first, int max, boolean count, CriterioOrdenacao[] orders,
			EntityManager em) throws ExcecaoBancoConexao, ExcecaoBanco
	{
		return (PageList<T>) findByNamedQueryAndNamedParams(name, params, first, max, count, orders, em, getEntityClass())[0];
	}

	@Override
	public List<T> findByNamedQueryAndNamedParams(String name,
			Map<String, ?> params) throws ExcecaoBancoConexao, ExcecaoBanco
	{
		CriterioOrdenacao[] c = null;
		return findByNamedQueryAndNamedParams(name, params, c);
	}

	@Override
	public List<T> findByNamedQueryAndNamedParams(String name,
			Map<String, ?> params, EntityManager em)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{
		CriterioOrdenacao[] c = null;
		return findByNamedQueryAndNamedParams(name, params, c, em);
	}
	
	@Override
	public List<T> findByNamedQueryAndNamedParams(String name,
			Map<String, ?> params, CriterioOrdenacao[] orders) throws ExcecaoBancoConexao, ExcecaoBanco
	{
		return findByNamedQueryAndNamedParams(name, params, -1, -1, false, orders)
				.getListaInterna();
	}

	@Override
	public List<T> findByNamedQueryAndNamedParams(String name,
			Map<String, ?> params, CriterioOrdenacao[] orders, EntityManager em)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{
		return findByNamedQueryAndNamedParams(name, params, -1, -1, false, orders, em)
				.getListaInterna();
	}

	@Override
	public List<?>[] findByNamedQueryAndNamedParams(String name,
			Map<String, ?> params, Class<?>... classes)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{
		CriterioOrdenacao[] c = null;
		return findByNamedQueryAndNamedParams(name, params, c, classes);
	}

	@Override
	public List<?>[] findByNamedQueryAndNamedParams(String name,
			Map<String, ?> params, EntityManager em, Class<?>... classes)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{
		CriterioOrdenacao[] c = null;
		return findByNamedQueryAndNamedParams(name, params, c, em, classes);
	}

	@Override
	public List<?>[] findByNamedQueryAndNamedParams(String name,
			Map<String, ?> params, CriterioOrdenacao[] orders, EntityManager em,
			Class<?>... classes) throws ExcecaoBancoConexao, ExcecaoBanco
	{
		// Unpaged and uncounted; the PageList wrappers are dropped in favour of their inner lists.
		PageList[] ret = findByNamedQueryAndNamedParams(name, params, -1, -1, false, orders, em, classes);

		List[] listasRetorno = new List[ret.length];

		for (int i = 0; i < ret.length; i++)
		{
			listasRetorno[i] = ret[i].getListaInterna();
		}

		return listasRetorno;
	}

	/**
	 * Own manager and transaction. The PageLists are already filled when the manager closes, so
	 * unwrapping them afterwards needs no open manager.
	 */
	@Override
	public List<?>[] findByNamedQueryAndNamedParams(String name,
			Map<String, ?> params, CriterioOrdenacao[] orders, Class<?>... classes)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{
		PageList[] ret = null;

		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();

		try
		{
			transaction.begin();
			ret = findByNamedQueryAndNamedParams(name, params, -1, -1, false, orders,
					aEntityManager, classes);
			commitTransaction(transaction);
		}
		catch (ExcecaoBanco e)
		{
			rollbackTransaction(transaction);
			throw e;
		}
		catch (RollbackException rollbackException)
		{
			rollbackTransaction(transaction);
			if (rollbackException.getCause() instanceof PropertyValueException)
				throw new ExcecaoBancoValorColuna(
						rollbackException.getCause());
			else if (rollbackException.getCause() instanceof PersistenceException)
			{
				if (rollbackException.getCause().getCause() instanceof ConstraintViolationException)
					throw new ExcecaoBancoViolacaoIntegridade(
							rollbackException.getCause().getCause());
				else if (rollbackException.getCause() instanceof JDBCConnectionException)
					throw new ExcecaoBancoConexao(
							rollbackException.getCause().getCause());
				else
					throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA,
							rollbackException.getCause());
			}
			else
				throw new ExcecaoBanco(
						MSG_ERRO_GERAL, rollbackException.getCause());
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}

		List[] listasRetorno = new List[ret.length];

		for (int i = 0; i < ret.length; i++)
		{
			listasRetorno[i] = ret[i].getListaInterna();
		}

		return listasRetorno;
	}

	@Override
	public Class<T> getEntityClass()
	{
		return this.persistentClass;
	}

	@Override
	public Class<ID> getEntityIdClass()
	{
		return this.keyClass;
	}

	/**
	 * Synchronized on this DAO; returns the same kind of manager as createEntityManager, and the
	 * caller then owns it and must close it.
	 */
	public final synchronized EntityManager getEntityManager()
	{
		return createEntityManager();
	}

	/**
	 * Gets the factory lazily from the static per-unit cache. An open manager already in
	 * threadEntityManager is returned again. Otherwise a new MyEntityManager wraps a manager
	 * created with the shared properties, receiving this DAO and 60 * 10 * 1000 as further
	 * constructor arguments.
	 */
	private MyEntityManager createEntityManager()
	{
		if (entityManagerFactory == null)
		{
			entityManagerFactory = GenericDAOImpl.getEntityManagerFactory(persistenceUnitName);
		}

		MyEntityManager gerenciador = threadEntityManager.get();
		if (gerenciador == null || !gerenciador.isOpen())
		{
			EntityManager emCriado
					= entityManagerFactory.createEntityManager(propriedadesEntityManager);

			gerenciador = new MyEntityManager(emCriado, this, (60 * 10 * 1000));
		}
		try
		{
			// Sets READ_COMMITTED on the manager's connection every time it is handed out,
			// replacing the READ_UNCOMMITTED value in the shared properties. A failure here is
			// only printed, and the manager is still returned.
			gerenciador.getConnection().setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (ExcecaoBanco e)
		{
			e.printStackTrace();
		}

		return gerenciador;
	}

	/*
	 * Fazer assim, para otimizar, para não ter que varrer a classe todas as
	 * vezes que criar um EntityManager. Olhar na classe e nas variáveis
	 * anotadas com @PersistenceContext.
	 */
	private String readPersistenceUnitName()
	{
		PersistenceContext anotacaoPersistenceContext = getClass().getAnnotation(
				PersistenceContext.class);

		if (anotacaoPersistenceContext != null)
			return anotacaoPersistenceContext.unitName();

		// Only fields declared in the runtime class are scanned, not those of its superclasses;
		// with no annotation anywhere, the unit name is null.
		Field[] atributos = getClass().getDeclaredFields();

		for (Field atributo : atributos)
		{
			anotacaoPersistenceContext = atributo.getAnnotation(PersistenceContext.class);
			if (anotacaoPersistenceContext != null)
				return anotacaoPersistenceContext.unitName();
		}

		return null;
	}

	/**
	 * No paging and no counting; works in the caller's manager and leaves it open.
	 */
	@SuppressWarnings("unchecked")
	protected List<T> findByCriteria(EntityManager aEntityManager,
			Criterion[] criterion, CriterioOrdenacao[] criteriosOrdenacao)
	{
		return findByCriteria(aEntityManager, -1, -1, false, criterion, criteriosOrdenacao)
				.getListaInterna();
	}

	/**
	 * Own manager, closed afterwards; no transaction is begun.
	 */
	protected List<T> findByCriteria(Criterion[] criterion,
			CriterioOrdenacao[] criteriosOrdenacao) throws ExcecaoBanco
	{
		return findByCriteria(-1, -1, false, criterion, criteriosOrdenacao)
				.getListaInterna();
	}

	protected PageList<T> findByCriteria(int firstResult, int maxResults,
			boolean doCounting, Criterion[] criterion,
			CriterioOrdenacao[] criteriosOrdenacao) throws ExcecaoBanco
	{
		PageList<T> list = null;
		EntityManager aEntityManager = this.createEntityManager();
		try
		{
			list = findByCriteria(aEntityManager, firstResult, maxResults, doCounting,
					criterion, criteriosOrdenacao);
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}

		return list;
	}

	/**
	 * Builds two Criteria on the same session with the same restrictions: crit gets the ordering
	 * and paging, and critCount gets only the rowCount projection when doCounting is set, so the
	 * total counts every match whatever the page. Example: 95 matches with first=90 and max=10
	 * give 5 rows and a total of 95.
	 */
	protected PageList<T> findByCriteria(EntityManager aEntityManager,
			int firstResult, int maxResults, boolean doCounting, Criterion[] criterion,
			CriterioOrdenacao[] criteriosOrdenacao)
	{
		List<T> lista = null;
		long total = -1;
		// getDelegate() is expected to be Hibernate's SessionImpl; a manager from another provider
		// fails this cast.
		SessionImpl session = (SessionImpl) aEntityManager.getDelegate();
		Criteria crit = session.createCriteria(getEntityClass());
		Criteria critCount = session.createCriteria(getEntityClass());

		for (Criterion c : criterion)
		{
			crit.add(c);
			critCount.add(c);
		}

		addOrderListInCriteria(criteriosOrdenacao, crit);

		if (firstResult > 0)
			crit.setFirstResult(firstResult);
		if (maxResults > 0)
			crit.setMaxResults(maxResults);

		if (doCounting)
		{
			critCount.setProjection(Projections.rowCount());
			total = (Long) critCount.uniqueResult();
		}
		lista = crit.list();

		return new PageList<T>(lista, total);
	}

	/**
	 * Produces the SQL Hibernate would run for a Criteria: it builds a CriteriaLoader for the
	 * first implementor of the criteria's entity and reads OuterJoinLoader's private sql field
	 * through reflection. Any exception is swallowed and the fallback string is returned.
	 */
	@SuppressWarnings("unused")
	public String stringFromCriteria(Criteria criteria)
	{
		try
		{
			CriteriaImpl c = (CriteriaImpl) criteria;
			SessionImpl s = (SessionImpl) c.getSession();
			SessionFactoryImplementor factory = s.getSessionFactory();
			String[] implementors = factory.getImplementors(c.getEntityOrClassName());
			CriteriaLoader loader = new CriteriaLoader(
					(OuterJoinLoadable) factory.getEntityPersister(implementors[0]),
					factory, c, implementors[0], s.getLoadQueryInfluencers());
			Field f = OuterJoinLoader.class.getDeclaredField("sql");
			f.setAccessible(true);
			return (String) f.get(loader);
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Decides insert or update before merging: a null identifier means INSERT; otherwise the row
	 * is looked up in the same manager and the operation is UPDATE only if it is found. The
	 * matching before hook runs, merge returns the managed copy, which JPA makes distinct from an
	 * unmanaged argument, a proxy is replaced by its implementation, the after hook and the logger
	 * run, and the managed copy is returned. Nothing is flushed here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T save(T entidade, EntityManager aEntityManager)
			throws ExcecaoBancoValorColuna, ExcecaoBancoViolacaoIntegridade,
			ExcecaoBancoConexao, ExcecaoBanco
	{
		try
		{
			T entidadeOld = null;
			TipoOperacao operacao;
			try
			{
				if (entidade.getIdentificador() == null)
					operacao = TipoOperacao.INSERT;
				else
				{
					entidadeOld = findById((ID) entidade.getIdentificador(), aEntityManager);
					operacao = entidadeOld == null ? TipoOperacao.INSERT : TipoOperacao.UPDATE;
				}
			}
			catch (ExcecaoBancoEntidadeNaoGerenciada e)
			{
				// Treated as a new row.
				operacao = TipoOperacao.INSERT;
			}

			if (operacao == TipoOperacao.INSERT)
				beforeInsert(entidade, aEntityManager);
			else if (operacao == TipoOperacao.UPDATE)
				beforeUpdate(entidade, aEntityManager);

			T entidadeSalva = (T) aEntityManager.merge(entidade);

			// Proxies are unwrapped so that hooks and the logger see the real entity class rather
			// than a generated subclass.
			if (entidadeSalva instanceof HibernateProxy)
			{
				HibernateProxy hp = (HibernateProxy) entidadeSalva;
				entidadeSalva = (T) hp.getHibernateLazyInitializer().getImplementation();
			}

			if (operacao == TipoOperacao.INSERT)
				afterInsert(entidadeSalva, aEntityManager);
			else if (operacao == TipoOperacao.UPDATE)
				afterUpdate(entidadeSalva, aEntityManager);

			// The row found before the merge is logged as the old state; for an insert it is null.
			logar(entidadeSalva, entidadeOld, operacao, new Date(), aEntityManager);

			return entidadeSalva;
		}
		catch (PropertyValueException e)
		{
			// Hibernate's property value error becomes ExcecaoBancoValorColuna.
			throw new ExcecaoBancoValorColuna(e.getCause());
		}
		catch (PersistenceException e)
		{
			// For a constraint violation, the SQL-level exception one level further down is kept
			// as the cause.
			if (e.getCause() instanceof ConstraintViolationException)
				throw new ExcecaoBancoViolacaoIntegridade(
						e.getCause().getCause());
			else if (e.getCause() instanceof JDBCConnectionException)
				throw new ExcecaoBancoConexao(
						e.getCause().getCause());
			else
				throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA, e);
		}
		catch (ExcecaoBanco e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
	}

	protected TipoOperacao diferenciarInsertDeUpdate(T entidade,
			EntityManager aEntityManager)
	{
		if (aEntityManager.contains(entidade))
			return TipoOperacao.UPDATE;

		ID idEntidade = getId(entidade);
		if (idEntidade == null)
			return TipoOperacao.INSERT;

		Field[] campos = getEntityClass().getDeclaredFields();

		Field campoId = null;

		for (Field campo : campos)
		{
			if (campo.getAnnotation(Id.class) != null)
			{
				campoId = campo;
				break;
			}
		}

		if (campoId != null && campoId.getAnnotation(GeneratedValue.class) != null)
			return TipoOperacao.UPDATE;

		return TipoOperacao.INSERT;
	}

	/**
	 * Own manager and transaction. commit is called directly, so failures deferred to the flush at
	 * commit arrive as RollbackException and are mapped by their cause chain.
	 */
	@Override
	public T saveAtomico(T entidade) throws ExcecaoBancoValorColuna,
			ExcecaoBancoViolacaoIntegridade, ExcecaoBancoConexao, ExcecaoBanco
	{

		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();

		T entidadeSalva = null;
		try
		{
			transaction.begin();
			entidadeSalva = save(entidade, aEntityManager);
			transaction.commit();
		}
		catch (ExcecaoBanco e)
		{
			rollbackTransaction(transaction);
			throw e;
		}
		catch (RollbackException rollbackException)
		{
			rollbackTransaction(transaction);
			if (rollbackException.getCause() instanceof PropertyValueException)
				throw new ExcecaoBancoValorColuna(
						rollbackException.getCause());
			else if (rollbackException.getCause() instanceof PersistenceException)
			{
				if (rollbackException.getCause().getCause() instanceof ConstraintViolationException)
					throw new ExcecaoBancoViolacaoIntegridade(
							rollbackException.getCause().getCause());
				else if (rollbackException.getCause() instanceof JDBCConnectionException)
					throw new ExcecaoBancoConexao(
							rollbackException.getCause().getCause());
				else
					throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA,
							rollbackException.getCause());
			}
			else
				throw new ExcecaoBanco(
						MSG_ERRO_GERAL, rollbackException.getCause());
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}
		return entidadeSalva;
	}

	/**
	 * Saves each entity in list order in the caller's manager and returns the managed copies in
	 * the same order. The first failure stops the loop, and the earlier merges stay in the
	 * persistence context for the caller to commit or roll back.
	 */
	@Override
	public List<T> saveLista(List<T> listaEntidades, EntityManager aEntityManager)
			throws ExcecaoBancoValorColuna, ExcecaoBancoConexao,
			ExcecaoBancoViolacaoIntegridade, ExcecaoBanco
	{
		List<T> listaEntidadesRetorno = new ArrayList<T>();

		try
		{
			for (T entidade : listaEntidades)
			{
				listaEntidadesRetorno.add(save(entidade, aEntityManager));
			}
			return listaEntidadesRetorno;
		}
		catch (ExcecaoBanco e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}

	}

	/**
	 * Every save shares one transaction, so a failure on any element rolls back the whole list.
	 */
	@Override
	public List<T> saveListaAtomico(List<T> listaEntidades)
			throws ExcecaoBancoValorColuna, ExcecaoBancoConexao,
			ExcecaoBancoViolacaoIntegridade, ExcecaoBanco
	{

		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();

		List<T> listaEntidadesRetorno = null;
		try
		{
			transaction.begin();
			listaEntidadesRetorno = saveLista(listaEntidades, aEntityManager);
			transaction.commit();
		}
		catch (ExcecaoBanco e)
		{
			rollbackTransaction(transaction);
			throw e;
		}
		catch (Exception e)
		{
			rollbackTransaction(transaction);
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}
		return listaEntidadesRetorno;
	}

	/**
	 * Commits and maps failures. A RollbackException caused by a constraint violation becomes
	 * ExcecaoBancoEntidadeReferenciada for T, carrying the exception three levels down the cause
	 * chain; other rollback causes become ExcecaoBanco. The transaction is not rolled back here;
	 * callers do that in their own catch blocks.
	 */
	public final void commitTransaction(EntityTransaction transacao)
			throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada,
			ExcecaoBanco
	{
		try
		{
			transacao.commit();
		}
		catch (RollbackException rollbackException)
		{
			if (rollbackException.getCause() instanceof PersistenceException)
			{
				if (rollbackException.getCause().getCause() instanceof ConstraintViolationException)
					throw new ExcecaoBancoEntidadeReferenciada(
							persistentClass.getName(),
							rollbackException.getCause().getCause().getCause());
				else
					throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA,
							rollbackException.getCause().getCause());
			}
			else
				throw new ExcecaoBanco(
						MSG_ERRO_GERAL,
						rollbackException.getCause());
		}
		catch (Exception e)
		{
			if (e instanceof PersistenceException)
			{
				// Outside a rollback, a PersistenceException caused by a lost connection becomes
				// ExcecaoBancoConexao.
				if (e.getCause() instanceof JDBCConnectionException)
					throw new ExcecaoBancoConexao(
							e.getCause().getCause());
				else
					throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA, e.getCause());
			}
			else
				throw new ExcecaoBanco(
						MSG_ERRO_GERAL, e);
		}
	}

	/**
	 * Deletes in the caller's manager and flushes at once, so a referenced row fails here rather
	 * than at commit.
	 */
	@Override
	public void delete(T entidade, EntityManager aEntityManager)
			throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada,
			ExcecaoBanco
	{
		this.deleteFlush(entidade, aEntityManager, true);
	}
	
	/* ******* Update com exemplo *************/
	
	@Override
	public int updateByExample(T instanciaExemploUpdate, T instanciaExemploWhere)
			throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada,
			ExcecaoBanco
	{
		// Own manager and transaction around the manager overload; returns the number of rows
		// updated.
		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();
		int qtd = 0;
		try
		{
			transaction.begin();
			qtd = updateByExample(instanciaExemploUpdate, 
					instanciaExemploWhere, aEntityManager);
			commitTransaction(transaction);
		}
		catch (ExcecaoBanco e)
		{
			rollbackTransaction(transaction);
			throw e;
		}finally
		{
			this.closeEntityManager(aEntityManager);
		}
		
		return qtd;
	}
	
	/**
	 * A bulk update sent straight to the database: entities already loaded in the manager are not
	 * changed, and no hooks or logger run.
	 */
	@Override
	public int updateByExample(T instanciaExemploUpdate, T instanciaExemploWhere, 
			EntityManager aEntityManager) throws ExcecaoBancoConexao, ExcecaoBanco
	{
		try
		{
			CriteriaUpdate<T> crit = createUpdateCriteriaByExample(instanciaExemploUpdate,
					instanciaExemploWhere, aEntityManager, MatchMode.ANYWHERE);
			return aEntityManager.createQuery(crit).executeUpdate();
		}
		catch (ExcecaoBanco e)
		{
			throw e;
		}
		catch (PersistenceException e)
		{
			if (e.getCause() instanceof JDBCConnectionException)
				throw new ExcecaoBancoConexao(
						e.getCause().getCause());
			else
				throw new ExcecaoBanco(
						MSG_ERRO_PERSISTENCIA, e);
		}
		catch (IllegalArgumentException e)
		{
			throw new ExcecaoBanco(MSG_ERRO_ARGUMENTOS, e);
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
	}
	
	/**
	 * Monta um CriteriaUpdate: os campos não nulos de instanciaExemploUpdate
	 * são alterados e os campos não nulos de instanciaExemploWhere formam o
	 * WHERE.
	 */
	@SuppressWarnings("unchecked")
	private CriteriaUpdate<T> createUpdateCriteriaByExample(T instanciaExemploUpdate,T instanciaExemploWhere,
			EntityManager aEntityManager, MatchMode matchMode) throws ExcecaoBanco
	{
		CriteriaBuilder cb = aEntityManager.getCriteriaBuilder();
		CriteriaUpdate<T> updateCrit = cb.createCriteriaUpdate(getEntityClass());
		Root<T> root = updateCrit.from(getEntityClass());
		List<Predicate> restricoes = new ArrayList<Predicate>();

		/*
		 * Campos que serão usados para alterar no instanciaExemploUpdate
		 */
		Field[] campos = instanciaExemploUpdate.getClass().getDeclaredFields();

		// Only fields declared in the example's own class are visited, and only those carrying at
		// least one annotation.
		for (Field campo : campos)
		{
			// Desconsiderar campos não anotados
			if (campo.getAnnotations().length > 0)
			{
				boolean temJoinColumn = campo.getAnnotation(JoinColumn.class) != null;
				boolean temManyToOne = campo.getAnnotation(ManyToOne.class) != null;
				boolean temOneToOne = campo.getAnnotation(OneToOne.class) != null;
				String nomeCampo = campo.getName();
				// The getter name comes from the field name, so nome gives getNome. A field
				// reachable only through an is-getter throws NoSuchMethodException, which is
				// wrapped in ExcecaoBanco.
				String nomeGetterCampo = "get"
						+ nomeCampo.substring(0, 1).toUpperCase()
						+ nomeCampo.substring(1);

				// Owning to-one associations are read from the field, or through the getter when
				// access is refused, and they are used only when the associated entity has an
				// identifier, so an associated object without an id is ignored.
				if (temJoinColumn && (temManyToOne || temOneToOne))
				{
					try
					{
						T valorT;
						try
						{
							boolean accessible = campo.isAccessible();
							campo.setAccessible(true);

							valorT = (T) campo.get(instanciaExemploUpdate);

							campo.setAccessible(accessible);
						}
						catch (IllegalAccessException e)
						{
							valorT = (T) instanciaExemploUpdate.getClass().getMethod(nomeGetterCampo).invoke(
									instanciaExemploUpdate);
						}

						boolean valorExisteEmBanco = valorT != null
								? aEntityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(
										valorT) != null
								: false;

						if (valorExisteEmBanco)
							updateCrit.set(root.get(nomeCampo), valorT);
					}catch (Exception e)
					{
						throw new ExcecaoBanco(MSG_ERRO_GERAL, e);
					}

				}
				else
					try
					{
						// Values come back boxed, so primitive fields are never null and always
						// take part: an int field left at 0 sets its column to 0.
						Object valor = instanciaExemploUpdate.getClass().getMethod(nomeGetterCampo).invoke(
								instanciaExemploUpdate);
						
						if (valor != null)
							updateCrit.set(root.get(nomeCampo), valor);
					}catch (Exception e)
					{
						throw new ExcecaoBanco(MSG_ERRO_GERAL, e);
					}
			}
		}
		
		/*
		 * Campos usados somente para especificar o WHERE
		 */
		campos = instanciaExemploWhere.getClass().getDeclaredFields();

		// The same rules choose the WHERE equality restrictions from the second example.
		for (Field campo : campos)
		{
			// Desconsiderar campos não anotados
			if (campo.getAnnotations().length > 0)
			{
				boolean temJoinColumn = campo.getAnnotation(JoinColumn.class) != null;
				boolean temManyToOne = campo.getAnnotation(ManyToOne.class) != null;
				boolean temOneToOne = campo.getAnnotation(OneToOne.class) != null;
				String nomeCampo = campo.getName();
				String nomeGetterCampo = "get"
						+ nomeCampo.substring(0, 1).toUpperCase()
						+ nomeCampo.substring(1);

				if (temJoinColumn && (temManyToOne || temOneToOne))
				{
					try
					{
						T valorT;
						try
						{
							boolean accessible = campo.isAccessible();
							campo.setAccessible(true);

							valorT = (T) campo.get(instanciaExemploWhere);

							campo.setAccessible(accessible);
						}
						catch (IllegalAccessException e)
						{
							valorT = (T) instanciaExemploWhere.getClass().getMethod(nomeGetterCampo).invoke(
									instanciaExemploWhere);
						}

						boolean valorExisteEmBanco = valorT != null
								? aEntityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(
										valorT) != null
								: false;

						if (valorExisteEmBanco)
							restricoes.add(cb.equal(root.get(nomeCampo),valorT));
					}catch (Exception e)
					{
						throw new ExcecaoBanco(MSG_ERRO_GERAL, e);
					}

				}
				else
					try
					{
						Object valor = instanciaExemploWhere.getClass().getMethod(nomeGetterCampo).invoke(
								instanciaExemploWhere);
						
						if (valor != null)
							restricoes.add(cb.equal(root.get(nomeCampo),valor));
					}catch (Exception e)
					{
						throw new ExcecaoBanco(MSG_ERRO_GERAL, e);
					}
			}
		}

		// Refuses an update with no restriction. Annotated primitive fields always add a
		// restriction, so an example class with one never reaches this branch.
		if (restricoes.isEmpty())
			throw new ExcecaoBanco("Exemplo do WHERE sem campos preenchidos: todas as linhas seriam alteradas.", null);
		updateCrit.where(restricoes.toArray(new Predicate[0]));
		return updateCrit;
	}
	
	/* ******* update com exemplo *************/

	/* ********* Delete com exemplo ****************/

	@Override
	public int deleteByExample(T instanciaExemplo) throws ExcecaoBancoConexao,
			ExcecaoBancoEntidadeReferenciada, ExcecaoBanco
	{
		// Own manager and transaction around the manager overload; returns the number of rows
		// deleted.
		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();
		int qtd = 0;
		try
		{
			transaction.begin();
			qtd = deleteByExample(instanciaExemplo, aEntityManager);
			commitTransaction(transaction);
		}
		catch (ExcecaoBanco e)
		{
			rollbackTransaction(transaction);
			throw e;
		}finally
		{
			this.closeEntityManager(aEntityManager);
		}
		
		return qtd;
	}
	
	/**
	 * Bulk delete: no hooks, no logging, and entities loaded in the manager are not removed from
	 * it.
	 */
	@Override
	public int deleteByExample(T instanciaExemplo, EntityManager aEntityManager)
			throws ExcecaoBancoConexao, ExcecaoBanco
	{
		try
		{
			CriteriaDelete<T> crit = createDeleteCriteriaByExample(instanciaExemplo,
					aEntityManager, MatchMode.ANYWHERE);
			return aEntityManager.createQuery(crit).executeUpdate();
		}
		catch (ExcecaoBanco e)
		{
			throw e;
		}
		catch (PersistenceException e)
		{
			if (e.getCause() instanceof JDBCConnectionException)
				throw new ExcecaoBancoConexao(
						e.getCause().getCause());
			else
				throw new ExcecaoBanco(
						MSG_ERRO_PERSISTENCIA, e);
		}
		catch (IllegalArgumentException e)
		{
			throw new ExcecaoBanco(MSG_ERRO_ARGUMENTOS, e);
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
	}

	/**
	 * Monta um CriteriaDelete cujo WHERE é formado pelos campos não nulos de
	 * instanciaExemplo.
	 */
	@SuppressWarnings("unchecked")
	private CriteriaDelete<T> createDeleteCriteriaByExample(T instanciaExemplo,
			EntityManager aEntityManager, MatchMode matchMode) throws ExcecaoBanco
	{
		CriteriaBuilder cb = aEntityManager.getCriteriaBuilder();
		CriteriaDelete<T> delete = cb.createCriteriaDelete(getEntityClass());
		Root<T> root = delete.from(getEntityClass());
		List<Predicate> restricoes = new ArrayList<Predicate>();

		// Uses the same field rules as the update builder: annotated fields of the example's own
		// class, to-one associations only when they have an identifier, and other fields when
		// their getter returns non-null.
		Field[] campos = instanciaExemplo.getClass().getDeclaredFields();

		for (Field campo : campos)
		{
			// Desconsiderar campos não anotados
			if (campo.getAnnotations().length > 0)
			{
				boolean temJoinColumn = campo.getAnnotation(JoinColumn.class) != null;
				boolean temManyToOne = campo.getAnnotation(ManyToOne.class) != null;
				boolean temOneToOne = campo.getAnnotation(OneToOne.class) != null;
				String nomeCampo = campo.getName();
				String nomeGetterCampo = "get"
						+ nomeCampo.substring(0, 1).toUpperCase()
						+ nomeCampo.substring(1);

				if (temJoinColumn && (temManyToOne || temOneToOne))
				{
					try
					{
						T valorT;
						try
						{
							boolean accessible = campo.isAccessible();
							campo.setAccessible(true);

							valorT = (T) campo.get(instanciaExemplo);

							campo.setAccessible(accessible);
						}
						catch (IllegalAccessException e)
						{
							valorT = (T) instanciaExemplo.getClass().getMethod(nomeGetterCampo).invoke(
									instanciaExemplo);
						}

						boolean valorExisteEmBanco = valorT != null
								? aEntityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(
										valorT) != null
								: false;

						if (valorExisteEmBanco)
							restricoes.add(cb.equal(root.get(nomeCampo),valorT));
					}catch (Exception e)
					{
						throw new ExcecaoBanco(MSG_ERRO_GERAL, e);
					}

				}
				else
					try
					{
						Object valor = instanciaExemplo.getClass().getMethod(nomeGetterCampo).invoke(
								instanciaExemplo);
						
						if (valor != null)
							restricoes.add(cb.equal(root.get(nomeCampo),valor));
					}catch (Exception e)
					{
						throw new ExcecaoBanco(MSG_ERRO_GERAL, e);
					}
			}
		}

		// Refuses a delete with no restriction, which would otherwise match every row.
		if (restricoes.isEmpty())
			throw new ExcecaoBanco("Exemplo sem campos preenchidos: todas as linhas seriam excluídas.", null);
		delete.where(restricoes.toArray(new Predicate[0]));
		return delete;
	}

	/* ******* Delete com exemplo *************/

	/* ******* Execução de Query via HQL *************/

	@Override
	public int executeQueryByHql(String hql, Map<String, ?> params, EntityManager aEntityManager)
			throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco
	{
		// Runs an update or delete HQL in the caller's manager without committing.
		Session session = aEntityManager.unwrap(Session.class);

		Query query = session.createQuery(hql);

		return executeQuery(query, session, params, aEntityManager);
	}

	@Override
	public int executeQueryByHql(String hql, Map<String, ?> params)
			throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco
	{
		// Own manager and transaction around the same execution; commit failures are mapped by
		// commitTransaction.
		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();

		int qtd = 0;
		try
		{
			transaction.begin();
			Session session = aEntityManager.unwrap(Session.class);

			Query query = session.createQuery(hql);

			qtd = executeQuery(query, session, params, aEntityManager);
			commitTransaction(transaction);
		}
		catch (ExcecaoBanco e)
		{
			rollbackTransaction(transaction);
			throw e;
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}

		return qtd;
	}

	@Override
	public int executeQueryByNamedQuery(String name,
			Map<String, ?> params, EntityManager aEntityManager)
			throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco
	{

		// Named-query counterpart of executeQueryByHql; the query text comes from the named query
		// declarations.
		Session session = aEntityManager.unwrap(Session.class);

		Query query = session.getNamedQuery(name);

		return executeQuery(query, session, params, aEntityManager);
	}

	@Override
	public int executeQueryByNamedQuery(String name,
			Map<String, ?> params) throws ExcecaoBancoConexao,
			ExcecaoBancoEntidadeReferenciada, ExcecaoBanco
	{
		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();

		int qtd = 0;
		try
		{
			transaction.begin();
			Session session = aEntityManager.unwrap(Session.class);

			Query query = session.getNamedQuery(name);

			qtd = executeQuery(query, session, params, aEntityManager);
			commitTransaction(transaction);
		}
		catch (ExcecaoBanco e)
		{
			rollbackTransaction(transaction);
			throw e;
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}

		return qtd;
	}

	/**
	 * Binds every map entry as a named single-value parameter, then executes and returns the
	 * affected row count; params must not be null.
	 */
	private int executeQuery(Query query, Session session,
			Map<String, ?> params, EntityManager aEntityManager)
			throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco
	{

		try
		{
			for (Map.Entry<String, ?> param : params.entrySet())
			{
				query.setParameter(param.getKey(), param.getValue());
			}
			return query.executeUpdate();
		}
		catch (ClassCastException e)
		{
			throw new ExcecaoBanco(e.getMessage() + " Verifique a query '" + query.getQueryString() +
					"' e os locais onde ela é chamada.",
					MSG_ERRO_GERAL, e);
		}
		catch (IllegalArgumentException e)
		{
			throw new ExcecaoBanco(e.getMessage() + " Verifique a query '" + query.getQueryString() +
					"' e os locais onde ela é chamada.",
					MSG_ERRO_GERAL, e);
		}
		catch (IllegalStateException e)
		{
			throw new ExcecaoBanco(
					"Chamada de UPDATE ou DELETE num comando que devia ser query.", e);
		}
		catch (PersistenceException e)
		{
			if (e.getCause() instanceof JDBCConnectionException)
				throw new ExcecaoBancoConexao(
						e.getCause().getCause());
			else
				throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA, e);
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
	}

	/* ******* Execução de Query via HQL *************/

	protected void deleteFlush(T entidade, EntityManager aEntityManager, boolean flush)
			throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco
	{
		// Removes through getReference by identifier, so a detached instance works: the managed
		// reference is removed, not the argument. Hooks receive the caller's instance, and the
		// logger gets it as the old state with null as the new one. With flush false, the DELETE
		// stays pending until a later flush or commit.
		try
		{
			beforeDelete(entidade, aEntityManager);

			aEntityManager.remove(
					aEntityManager.getReference(
					getEntityClass(), entidade.getIdentificador()));

			afterDelete(entidade, aEntityManager);

			logar(null, entidade, TipoOperacao.DELETE,
					new Date(), aEntityManager);

			if (flush)
				aEntityManager.flush();
		}
		catch (PersistenceException e)
		{
			// A constraint violation at flush means other rows still reference this one.
			if (e.getCause() instanceof ConstraintViolationException)
				throw new ExcecaoBancoEntidadeReferenciada(
						entidade.getClass().getName(),
						e.getCause().getCause());
			else if (e.getCause() instanceof JDBCConnectionException)
				throw new ExcecaoBancoConexao(
						e.getCause().getCause());
			else
				throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA, e);
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
	}

	/**
	 * Repeats the deleteFlush steps inline inside its own transaction. The DELETE reaches the
	 * database at commit, so reference violations arrive as RollbackException.
	 */
	@Override
	public void deleteAtomico(T entidade) throws ExcecaoBancoConexao,
			ExcecaoBancoEntidadeReferenciada, ExcecaoBanco
	{
		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();

		try
		{
			transaction.begin();

			beforeDelete(entidade, aEntityManager);

			aEntityManager.remove(
					aEntityManager.getReference(
					getEntityClass(), entidade.getIdentificador()));

			afterDelete(entidade, aEntityManager);

			logar(null, entidade, TipoOperacao.DELETE,
					new Date(), aEntityManager);

			transaction.commit();
		}
		catch (RollbackException rollbackException)
		{
			rollbackTransaction(transaction);
			if (rollbackException.getCause() instanceof PersistenceException)
			{
				if (rollbackException.getCause().getCause() instanceof ConstraintViolationException)
					throw new ExcecaoBancoEntidadeReferenciada(
							entidade.getClass().getName(),
							rollbackException.getCause().getCause().getCause());
				else
					throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA,
							rollbackException.getCause().getCause());
			}
			else
				throw new ExcecaoBanco(
						MSG_ERRO_GERAL,
						rollbackException.getCause());
		}
		catch (Exception e)
		{
			rollbackTransaction(transaction);
			if (e.getCause() instanceof ConstraintViolationException)
				throw new ExcecaoBancoEntidadeReferenciada(
						entidade.getClass().getName(),
						e.getCause().getCause().getCause());
			else if (e instanceof PersistenceException)
			{
				if (e.getCause() instanceof JDBCConnectionException)
					throw new ExcecaoBancoConexao(
							e.getCause().getCause());
				else
					throw new ExcecaoBanco(MSG_ERRO_PERSISTENCIA, e.getCause());
			}
			else
				throw new ExcecaoBanco(
						MSG_ERRO_GERAL, e);
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}
	}

	/**
	 * Queues every delete first and flushes once at the end, so database errors for the whole list
	 * appear at that single flush.
	 */
	@Override
	public void deleteLista(List<T> listaEntidades, EntityManager aEntityManager)
			throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada,
			ExcecaoBanco
	{
		try
		{
			for (T entidade : listaEntidades)
			{
				deleteFlush(entidade, aEntityManager, false);
			}
			aEntityManager.flush();
		}
		catch (ExcecaoBanco e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}

	}

	/**
	 * One transaction covers the whole list, and any failure rolls back all the deletes.
	 */
	@Override
	public void deleteListaAtomico(List<T> listaEntidades)
			throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada,
			ExcecaoBanco
	{

		EntityManager aEntityManager = null;
		EntityTransaction transaction = null;

		try
		{
			aEntityManager = this.createEntityManager();
			transaction = aEntityManager.getTransaction();

			transaction.begin();
			deleteLista(listaEntidades, aEntityManager);
			transaction.commit();
		}
		catch (ExcecaoBanco e)
		{
			rollbackTransaction(transaction);
			throw e;
		}
		catch (Exception e)
		{
			rollbackTransaction(transaction);
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}

	}

	/**
	 * Este método não executa commit/begin, o método que o chamar pode estar
	 * dentro de uma transação. A ordem entre exclusão e gravação é definida
	 * por deleteFirst.
	 */
	public List<T> saveAndDeleteLista(List<T> listaEntidadesSave,
			List<T> listaEntidadesDelete, boolean deleteFirst,
			EntityManager aEntityManager) throws ExcecaoBancoConexao,
			ExcecaoBancoEntidadeReferenciada, ExcecaoBanco
	{

		// With deleteFirst, deleteLista flushes the deletes before any save is merged; otherwise
		// the saves are merged first and reach the database together with the deletes at
		// deleteLista's flush.
		try
		{
			List<T> listaRetorno;
			if (deleteFirst)
			{
				deleteLista(listaEntidadesDelete, aEntityManager);
				listaRetorno = saveLista(listaEntidadesSave, aEntityManager);
			}
			else
			{
				listaRetorno = saveLista(listaEntidadesSave, aEntityManager);
				deleteLista(listaEntidadesDelete, aEntityManager);
			}

			return listaRetorno;
		}
		catch (ExcecaoBanco e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
	}

	/**
	 * Own transaction around saveAndDeleteLista, so an ExcecaoBanco rolls back both lists.
	 */
	@Override
	public List<T> saveAndDeleteListaAtomico(List<T> listaEntidadesSave,
			List<T> listaEntidadesDelete, boolean deleteFirst)
			throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada,
			ExcecaoBanco
	{

		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();

		List<T> listaRetorno = null;

		try
		{
			transaction.begin();
			listaRetorno = saveAndDeleteLista(listaEntidadesSave, listaEntidadesDelete,
					deleteFirst, aEntityManager);
			transaction.commit();
		}
		catch (ExcecaoBanco e)
		{
			rollbackTransaction(transaction);
			throw e;
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}

		return listaRetorno;
	}

	/**
	 * Refreshes in a fresh manager. JPA raises IllegalArgumentException for an instance that the
	 * manager does not manage; the fallback then reloads by id through findById and returns that
	 * new instance, or throws ExcecaoBancoEntidadeNaoGerenciada when the id is null or no row
	 * exists. Exceptions thrown inside a catch block skip the sibling catch clauses and reach the
	 * caller as they are.
	 */
	@Override
	public T refresh(T entidade) throws ExcecaoBancoEntidadeNaoEncontrada,
			ExcecaoBanco
	{

		EntityManager aEntityManager = this.createEntityManager();

		try
		{
			aEntityManager.refresh(entidade);
			return entidade;
		}catch (IllegalArgumentException iae)
		{
			ID id = this.getId(entidade);

			if (id != null)
			{
				T entidadeNova = this.findById(id);
				if (entidadeNova == null)
					throw new ExcecaoBancoEntidadeNaoGerenciada(
					"Entidade do tipo " + persistentClass.getName() +
					" não gerenciada pela unidade de persistência.", "", iae);
				return entidadeNova;
			}
			else
				throw new ExcecaoBancoEntidadeNaoGerenciada(
						"Entidade do tipo " + persistentClass.getName() +
						" não gerenciada pela unidade de persistência.", "", iae);
		}catch (EntityNotFoundException e)
		{
			// The entity's row no longer exists in the database.
			throw new ExcecaoBancoEntidadeNaoEncontrada(persistentClass.getName(),
					e);
		}catch (Exception e)
		{
			throw new ExcecaoBanco(
					MSG_ERRO_GERAL, e);

		}finally
		{
			this.closeEntityManager(aEntityManager);
		}
	}

	/**
	 * Turns a CriterioOrdenacao into a Hibernate Order on its full property path.
	 */
	protected Order getOrderFromCriterioOrdenacao(CriterioOrdenacao criterioOrdenacao)
	{
		Order order = null;
		if (criterioOrdenacao.isAsc())
			order = Order.asc(criterioOrdenacao.getCampo());
		else
			order = Order.desc(criterioOrdenacao.getCampo());
		return order;
	}

	/**
	 * Drops everything up to the first dot, for use on a sub-Criteria already positioned on the
	 * association: 'cliente.nome' gives 'nome'. A path without a dot is kept whole, because
	 * indexOf returns -1 and the substring then starts at 0.
	 */
	protected Order getOrderFromCriterioOrdenacaoInterno(CriterioOrdenacao criterioOrdenacao)
	{
		Order order = null;
		if (criterioOrdenacao.isAsc())
			order = Order.asc(criterioOrdenacao.getCampo().substring(
					criterioOrdenacao.getCampo().indexOf('.') + 1));
		else
			order = Order.desc(criterioOrdenacao.getCampo().substring(
					criterioOrdenacao.getCampo().indexOf('.') + 1));
		return order;
	}

	/**
	 * Null entries are skipped. For aliased criteria, the alias is created before the order so
	 * that the order's path can refer to it.
	 */
	protected void addOrderListInCriteria(CriterioOrdenacao[] criteriosOrdenacao,
			Criteria crit)
	{
		if (crit != null && criteriosOrdenacao != null)
		{
			for (CriterioOrdenacao criterioOrdenacao : criteriosOrdenacao)
			{
				if (criterioOrdenacao != null)
				{
					if (criterioOrdenacao.isComAlias())
					{
						crit.createAlias(criterioOrdenacao.getNomePropriedade(),
								criterioOrdenacao.getAlias());
					}
					Order order = getOrderFromCriterioOrdenacao(criterioOrdenacao);
					crit.addOrder(order);
				}
			}
		}
	}

	/**
	 * Builds the Criteria inside its own manager and transaction, which are committed and closed
	 * before the Criteria is returned.
	 */
	protected Criteria createQueryCriteriaByExample(T instanciaExemplo,
			CriterioOrdenacao[] criteriosOrdenacao) throws ExcecaoBanco
	{

		Criteria criteria = null;
		EntityManager aEntityManager = this.createEntityManager();
		EntityTransaction transaction = aEntityManager.getTransaction();

		try
		{
			transaction.begin();
			criteria = createQueryCriteriaByExample(instanciaExemplo, criteriosOrdenacao,
					aEntityManager);
			this.commitTransaction(transaction);
		}
		catch (ExcecaoBanco e)
		{
			this.rollbackTransaction(transaction);
			throw e;
		}
		finally
		{
			this.closeEntityManager(aEntityManager);
		}
		return criteria;
	}

	/*
	 * Monta a Criteria a partir do exemplo. Para os campos de associação
	 * preenchidos cria uma Criteria interna com restrições pelos campos do
	 * objeto associado; ordenações cujo nome de propriedade coincide com o
	 * campo são aplicadas na Criteria interna, as demais na principal.
	 */
	@SuppressWarnings("unchecked")
	protected Criteria createQueryCriteriaByExample(T instanciaExemplo,
			CriterioOrdenacao[] criteriosOrdenacao, EntityManager aEntityManager,
			MatchMode matchMode) throws ExcecaoBanco
	{

		// Begins a transaction on the caller's manager if none is active and leaves it open.
		if (!aEntityManager.getTransaction().isActive())
			aEntityManager.getTransaction().begin();

		SessionImpl session = (SessionImpl) aEntityManager.getDelegate();
		Criteria crit = session.createCriteria(getEntityClass());
		List<CriterioOrdenacao> listaCriteriosOrdenacaoUsadas
				= new ArrayList<CriterioOrdenacao>();

		// Hibernate's Example matches only the instance's non-null plain properties and leaves out
		// associations and identifiers. With enableLike, string properties use LIKE in the given
		// match mode, so 'an' under ANYWHERE matches both 'Fernanda' and 'Daniel'.
		crit.add(Example.create(instanciaExemplo).enableLike(matchMode));
		// The loop adds what Example leaves out: for each owning to-one association that is set, a
		// joined sub-Criteria restricted by the fields of the associated object.
		Field[] campos = instanciaExemplo.getClass().getDeclaredFields();

		for (Field campo : campos)
		{
			boolean temJoinColumn = campo.getAnnotation(JoinColumn.class) != null;
			boolean temManyToOne = campo.getAnnotation(ManyToOne.class) != null;
			boolean temOneToOne = campo.getAnnotation(OneToOne.class) != null;
			String nomeCampo = campo.getName();
			String nomeGetterCampo = "get" + nomeCampo.substring(0, 1).toUpperCase()
					+ nomeCampo.substring(1);

			if (temJoinColumn && (temManyToOne || temOneToOne))
			{
				Criteria critInterno;

				try
				{
					T valor;
					try
					{
						boolean accessible = campo.isAccessible();
						campo.setAccessible(true);
						valor = (T) campo.get(instanciaExemplo);
						campo.setAccessible(accessible);
					}
					catch (IllegalAccessException e)
					{
						valor = (T) instanciaExemplo.getClass().getMethod(nomeGetterCampo).invoke(
								instanciaExemplo);
					}

					if (valor != null)
					{
						// createCriteria joins the association, by default as an inner join, so
						// only rows with a matching associated row remain.
						critInterno = crit.createCriteria(nomeCampo);

						if (critInterno != null && criteriosOrdenacao != null)
						{
							// Orderings whose property name equals this field go to the
							// sub-Criteria with the path trimmed after the first dot, and they are
							// recorded so they are not added again to the main Criteria.
							for (CriterioOrdenacao criterioOrdenacao : criteriosOrdenacao)
								if (criterioOrdenacao != null && nomeCampo.equals(
										criterioOrdenacao.getNomePropriedade()))
								{
									Order order = getOrderFromCriterioOrdenacaoInterno(
											criterioOrdenacao);
									critInterno.addOrder(order);
									listaCriteriosOrdenacaoUsadas.add(criterioOrdenacao);
								}
						}

						if (valor != null)
						{
							Field[] camposInternos = valor.getClass().getDeclaredFields();

							for (Field campoInterno : camposInternos)
							{
								// Desconsiderar campos não anotados
								if (campoInterno.getAnnotations().length > 0)
								{
									boolean temColumnInterno = campoInterno.getAnnotation(
											Column.class) != null;
									boolean temJoinColumnInterno = campoInterno.getAnnotation(
											JoinColumn.class) != null;
									boolean temManyToOneInterno = campoInterno.getAnnotation(
											ManyToOne.class) != null;
									boolean temOneToOneInterno = campoInterno.getAnnotation(
											OneToOne.class) != null;
									// Only annotated fields of the associated object's own class
									// that are columns or associations are considered; each value
									// is read from the field, or through its get-getter when
									// access is refused.
									if (temJoinColumnInterno || temManyToOneInterno
											|| temOneToOneInterno || temColumnInterno)
									{
										String nomeCampoInterno = campoInterno.getName();
										String nomeGetterCampoInterno = "get"
												+ nomeCampoInterno.substring(0, 1).toUpperCase()
												+ nomeCampoInterno.substring(1);
										Object valorInterno;
										try
										{
											boolean accessible = campoInterno.isAccessible();
											campoInterno.setAccessible(true);
											valorInterno = campoInterno.get(valor);
											campoInterno.setAccessible(accessible);
										}
										catch (IllegalAccessException e)
										{
											valorInterno = valor.getClass().getMethod(
													nomeGetterCampoInterno).invoke(valor);
										}
										// Proxies e listas (PersistentBag) não entram na restrição
										if (!(valorInterno instanceof HibernateProxy))
										{
											// Nested entities count only when they have an
											// identifier, and other values count when non-null, so
											// primitive fields always add an equality: an int
											// field left at 0 requires the column to be 0.
											boolean valorExisteEmBancoInterno = false;
											if (valorInterno instanceof Entidade)
											{
												valorExisteEmBancoInterno = valorInterno != null
														? aEntityManager.getEntityManagerFactory().getPersistenceUnitUtil().getIdentifier(
																valorInterno) != null
														: false;
											}
											else if (!(valorInterno instanceof PersistentBag))
											{
												valorExisteEmBancoInterno = valorInterno != null;
											}
											if (valorExisteEmBancoInterno)
											{
												critInterno.add(Restrictions.eq(
														nomeCampoInterno, valorInterno));
											}
										}
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					throw new ExcecaoBanco(
							MSG_ERRO_GERAL, e);
				}
			}
		}

		// The remaining orderings, compared through indexOf and therefore through equals, go to
		// the main Criteria with their full path.
		if (crit != null && criteriosOrdenacao != null)
		{
			for (CriterioOrdenacao criterioOrdenacao : criteriosOrdenacao)
				if (criterioOrdenacao != null && listaCriteriosOrdenacaoUsadas.indexOf(
						criterioOrdenacao) == -1)
				{
					if (criterioOrdenacao.isComAlias())
					{
						crit.createAlias(criterioOrdenacao.getNomePropriedade(),
								criterioOrdenacao.getAlias());
					}
					Order order = getOrderFromCriterioOrdenacao(criterioOrdenacao);
					crit.addOrder(order);
				}
		}

		return crit;
	}

	/*
	 * Usa MatchMode.ANYWHERE por padrão.
	 */
	protected Criteria createQueryCriteriaByExample(T instanciaExemplo,
			CriterioOrdenacao[] criteriosOrdenacao, EntityManager aEntityManager)
			throws ExcecaoBanco
	{
		return createQueryCriteriaByExample(instanciaExemplo, criteriosOrdenacao, aEntityManager,
				MatchMode.ANYWHERE);
	}

	/**
	 * Used whenever a finder receives an empty ordering array; it starts empty, so no order is
	 * added until setOrdenacaoPadrao is called.
	 */
	protected final CriterioOrdenacao[] getOrdenacaoPadrao()
	{
		return _ordenacaoPadrao;
	}

	/**
	 * Replaces the array used by every later call on this instance; the reference is stored as
	 * given.
	 */
	protected final void setOrdenacaoPadrao(CriterioOrdenacao[] ordenacaoPadrao)
	{
		this._ordenacaoPadrao = ordenacaoPadrao;
	}

	private CriterioOrdenacao[] _ordenacaoPadrao
			= new CriterioOrdenacao[0];

	/**
	 * Logger that prints each operation to standard output, for example 'INSERT <date> nova:
	 * pkg.Pessoa#5 antiga: null'; the overload that takes a manager ignores it, and getDialect
	 * returns null.
	 */
	protected static final class LoggerPrintOnly extends AbstractLoggerImpl
	{

		@Override
		public <E extends Entidade> void log(E entidadeNew, E entidadeOld,
											 TipoOperacao tipoOperacao, Date dataHora)
		{
			System.out.println(tipoOperacao + " " + dataHora + " nova: " + descrever(entidadeNew)
					+ " antiga: " + descrever(entidadeOld));
		}

		private static String descrever(Entidade entidade)
		{
			// Joins the class name and the identifier with '#', or gives null for a missing
			// entity.
			return entidade == null ? null
					: entidade.getClass().getName() + "#" + entidade.getIdentificador();
		}

		@Override
		public <E extends Entidade> void log(E entidadeNew, E entidadeOld,
											 TipoOperacao tipoOperacao, Date dataHora, EntityManager aEntityManager)
		{

			log(entidadeNew, entidadeOld, tipoOperacao, dataHora);
		}

		@Override
		protected Dialect getDialect()
		{
			return null;
		}
	}

	/**
	 * Set by both constructors to LoggerPrintOnly; replaced through setLogger.
	 */
	private AbstractLogger logger;

	protected void setLogger(AbstractLogger logger)
	{
		this.logger = logger;
	}

	protected AbstractLogger getLogger()
	{
		return logger;
	}

	/**
	 * Logs nothing when the logger is null. An AbstractLoggerImpl receives the five-argument call
	 * with the manager, and any other AbstractLogger receives the four-argument one. Logger
	 * exceptions propagate and are wrapped by save and the delete methods.
	 */
	protected void logar(T entidadeNew, T entidadeOld, TipoOperacao tipoOperacao,
			Date dataHora, EntityManager aEntityManager) throws Exception
	{
		if (this.getLogger() != null)
			if (this.getLogger() instanceof AbstractLoggerImpl)
			{
				AbstractLoggerImpl logger = (AbstractLoggerImpl) this.getLogger();
				logger.log(entidadeNew, entidadeOld, tipoOperacao, dataHora,
						aEntityManager);
			}
			else
				this.getLogger().log(entidadeNew, entidadeOld, tipoOperacao, dataHora);
	}

	/**
	 * Unchecked cast of getIdentificador(); with erasure, a mismatching key type shows up only
	 * where the result is used as ID.
	 */
	public ID getId(T entidade)
	{
		return (ID) entidade.getIdentificador();
	}

	/**
	 * Synchronized on the DAO. It also closes a manager that came from threadEntityManager, so
	 * later calls on that thread get a new one.
	 */
	public final synchronized void closeEntityManager(EntityManager aEntityManager)
	{
		aEntityManager.close();
	}

	/**
	 * Rolling back an inactive transaction throws IllegalStateException in JPA, so a transaction
	 * already committed or rolled back is left alone.
	 */
	public final void rollbackTransaction(EntityTransaction transaction)
	{
		if (transaction.isActive())
			transaction.rollback();
	}

	/**
	 * Retorna o EntityManagerFactory da persistenceUnit passada, criando-o e
	 * guardando-o na primeira chamada.
	 */
	public static synchronized EntityManagerFactory getEntityManagerFactory(String persistenceUnitName)
	{
		EntityManagerFactory entityManagerFactory =
				GenericDAOImpl.mapaEntityManagerFactory.get(persistenceUnitName);

		// Being static and synchronized, concurrent first callers cannot create two factories for
		// the same unit.
		if (entityManagerFactory == null)
		{
			// The factory is built from the unit's persistence configuration, with the shared
			// properties applied.
			entityManagerFactory = Persistence.createEntityManagerFactory(
					persistenceUnitName, propriedadesEntityManager);

			GenericDAOImpl.mapaEntityManagerFactory.put(persistenceUnitName,
					entityManagerFactory);
		}

		return entityManagerFactory;
	}

	/**
	 * Wraps a manager from getEntityManager; the Transacao carries it to the Transacao-based
	 * overloads, whose owner must commit and close it.
	 */
	@Override
	public TransacaoJPA getTransacao() throws ExcecaoBanco
	{
		return new TransacaoJPA(getEntityManager());
	}

	public TransacaoJPA getTransacao(EntityManager entityManager) throws ExcecaoBanco
	{
		return new TransacaoJPA(entityManager);
	}

	/**
	 * The Transacao overloads unwrap the JPA manager and delegate, leaving commit and close to the
	 * Transacao's owner.
	 */
	@Override
	public T save(T entidade, Transacao transacao) throws ExcecaoBanco
	{
		TransacaoJPA ti = checkTransacaoJPA(transacao);
		return save(entidade, ti.getEntityManager());
	}

	@Override
	public void delete(T entidade, Transacao transacao) throws ExcecaoBanco
	{
		TransacaoJPA ti = checkTransacaoJPA(transacao);
		delete(entidade, ti.getEntityManager());
	}

	@Override
	public void deleteLista(List<T> listaEntidades, Transacao transacao) throws ExcecaoBanco
	{
		TransacaoJPA ti = checkTransacaoJPA(transacao);
		deleteLista(listaEntidades, ti.getEntityManager());
	}

	@Override
	public List<T> saveAndDeleteLista(List<T> listaEntidadesSave,
			List<T> listaEntidadesDelete, boolean deleteFirst,
			Transacao transacao) throws ExcecaoBanco
	{
		TransacaoJPA ti = checkTransacaoJPA(transacao);
		return saveAndDeleteLista(listaEntidadesSave, listaEntidadesDelete, deleteFirst,
				ti.getEntityManager());
	}

	@Override
	public List<T> saveLista(List<T> listaEntidades, Transacao transacao)
			throws ExcecaoBanco
	{
		TransacaoJPA ti = checkTransacaoJPA(transacao);
		return saveLista(listaEntidades, ti.getEntityManager());
	}

	/**
	 * A null transaction is refused; any other type fails the cast and is reported with both class
	 * names.
	 */
	final public TransacaoJPA checkTransacaoJPA(Transacao t) throws ExcecaoBanco
	{
		if (t == null)
			throw new ExcecaoBanco("Transação passada é null", null);

		try
		{
			return (TransacaoJPA) t;
		}
		catch (Exception e)
		{
			throw new ExcecaoBanco(
					String.format("Tipo de transação passado %s não é um tipo esperado %s",
							t.getClass(),
							TransacaoJPA.class),
							e);
		}
	}

	/**
	 * Obtém a conexão JDBC usada pelo EntityManager.
	 */
	protected Connection getConnection(EntityManager em) throws ExcecaoBanco
	{
		// A MyEntityManager gives its connection directly; otherwise a Hibernate SessionImpl
		// delegate supplies it through its deprecated connection() call; any other manager type is
		// refused. Unexpected failures are wrapped with a fixed message.
		try
		{
			if (em == null)
				throw new ExcecaoBanco("EntityManager passado é null", null);

			if (em instanceof MyEntityManager)
			{
				return ((MyEntityManager) em).getConnection();
			}
			else if (em.getDelegate() instanceof SessionImpl)
			{
				SessionImpl session = (SessionImpl) em.getDelegate();

				@SuppressWarnings("deprecation")
				Connection conexao = session.connection();

				return conexao;
			}
			else
				throw new ExcecaoBanco(
						"EntityManager passado é de um tipo desconhecido "
						+ "'" + em.getClass().getName() + "'.", null);
		}catch (ExcecaoBanco e)
		{
			throw e;
		}catch (Exception e)
		{
			throw new ExcecaoBanco(
					"Falha ao obter a conexão de banco a partir do EntityManager", e);
		}
	}

	/**
	 * Extension points, empty here. save calls the insert or the update pair around merge, and the
	 * delete paths call the delete pair around remove; bulk update, bulk delete and HQL execution
	 * call none of them.
	 */
	protected void beforeUpdate(T entidade, EntityManager aEntityManager)
	{
	}

	protected void afterUpdate(T entidade, EntityManager aEntityManager)
	{
	}

	protected void beforeInsert(T entidade, EntityManager aEntityManager)
	{
	}

	protected void afterInsert(T entidade, EntityManager aEntityManager)
	{
	}

	protected void beforeDelete(T entidade, EntityManager aEntityManager)
	{
	}

	protected void afterDelete(T entidade, EntityManager aEntityManager)
	{
	}

}
