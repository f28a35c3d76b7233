/*
 * Declares the data-access contract for one entity type T with identifier type ID: lookup by
 * identifier, listings, query by example, named and HQL queries, and saves, deletes and updates.
 * Most operations come as overload families. The variants differ in whether they take a
 * caller-supplied EntityManager or Transacao, whether they take CriterioOrdenacao sort keys, and
 * whether they take first/max paging and return a PageList instead of a List. getTransacao
 * supplies a Transacao that can be passed to the findAll, save and delete variants that take one.
 * Failures are reported through ExcecaoBanco and the more specific exception types each method
 * declares.
 */
package br.com.vallelia.dao;

import br.com.vallelia.excecao.excecaobanco.ExcecaoBanco;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBancoConexao;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBancoEntidadeNaoEncontrada;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBancoEntidadeReferenciada;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBancoValorColuna;
import br.com.vallelia.excecao.excecaobanco.ExcecaoBancoViolacaoIntegridade;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

/**
 * T must extend Entidade, so equality between returned entities rests on getIdentificador. ID is
 * the Serializable type that findById accepts.
 */
public interface GenericDAO<T extends Entidade, ID extends Serializable> {

    /**
     * Exposes the runtime Class objects for T and ID, which type erasure does not provide from the
     * type parameters alone.
     */
    public Class<T> getEntityClass();

    public Class<ID> getEntityIdClass();

    /**
     * Lookup by identifier. The second overload receives the EntityManager to use, instead of
     * leaving that choice to the implementation.
     */
    public T findById(ID id) throws ExcecaoBancoConexao, ExcecaoBanco;

    public T findById(ID id, EntityManager entityManager) throws ExcecaoBancoConexao, ExcecaoBanco;

    /**
     * Listing overloads that accept zero or more sort keys; passing none yields an empty varargs
     * array. The other two forms add an EntityManager or a Transacao as the first argument.
     */
    public List<T> findAll(CriterioOrdenacao... criterios) throws ExcecaoBanco;

    public List<T> findAll(EntityManager entityManager, CriterioOrdenacao... criterios) throws ExcecaoBanco;

    public List<T> findAll(Transacao transacao, CriterioOrdenacao... criterios) throws ExcecaoBanco;
    
    /**
     * Paged listing where first and max bound the page. The result is a PageList, which carries a
     * total next to the page rows, and isBuscarTotal is passed to control that total.
     */
    public PageList<T> findAll(final int first, final int max, boolean isBuscarTotal,
            CriterioOrdenacao... criterios) throws ExcecaoBancoConexao, ExcecaoBanco;

    /**
     * Query by example, with a T instance as the probe. It offers the same EntityManager, sorting
     * and paging variations as findAll.
     */
    public List<T> findByExample(T clonedEntity, CriterioOrdenacao... criterios) throws ExcecaoBancoConexao, ExcecaoBanco;
    
    public List<T> findByExample(T clonedEntity, EntityManager entityManager, CriterioOrdenacao... criterios) throws ExcecaoBancoConexao, ExcecaoBanco;

    public PageList<T> findByExample(final T clonedEntity, final int first, final int max, boolean isBuscarTotal, CriterioOrdenacao... criterios) throws ExcecaoBancoConexao, ExcecaoBanco;

    /**
     * Named-query overloads that take parameters as an Object[] in order, unlike the
     * findByNamedQueryAndNamedParams family, which takes a name-to-value Map. Here criterios is a
     * plain array, not varargs, so callers pass an explicit CriterioOrdenacao[], which may be
     * empty.
     */
    public List<T> findByNamedQuery(String namedQuery, Object[] params) throws ExcecaoBancoConexao, ExcecaoBanco;

    public List<T> findByNamedQuery(String namedQuery, Object[] params, CriterioOrdenacao[] criterios) throws ExcecaoBancoConexao, ExcecaoBanco;

    public PageList<T> findByNamedQuery(String namedQuery, Object[] params, int first, int max, boolean isBuscarTotal) throws ExcecaoBancoConexao, ExcecaoBanco;

    public PageList<T> findByNamedQuery(String namedQuery, Object[] params, int first, int max, boolean isBuscarTotal, CriterioOrdenacao[] criterios) throws ExcecaoBancoConexao, ExcecaoBanco;

    /**
     * Overloads ending in Class<?>... return an array of lists instead of List<T>, so results that
     * are not of type T can be requested. Java allows only one varargs parameter and requires it
     * to come last, which is why criterios is an array in these signatures.
     */
    public List<?>[] findByNamedQuery(String namedQuery, Object[] params, Class<?>... classes) throws ExcecaoBancoConexao, ExcecaoBanco;

    public List<?>[] findByNamedQuery(String namedQuery, Object[] params, CriterioOrdenacao[] criterios, Class<?>... classes) throws ExcecaoBancoConexao, ExcecaoBanco;

    public PageList<?>[] findByNamedQuery(String namedQuery, Object[] params, int first, int max, boolean isBuscarTotal, CriterioOrdenacao[] criterios, Class<?>... classes) throws ExcecaoBancoConexao, ExcecaoBanco;

    public PageList<?>[] findByNamedQuery(String namedQuery, Object[] params, int first, int max, boolean isBuscarTotal, Class<?>... classes) throws ExcecaoBancoConexao, ExcecaoBanco;

    /**
     * Named-query family whose parameters are a map from name to value. It mirrors the positional
     * family and adds EntityManager variants.
     */
    public List<T> findByNamedQueryAndNamedParams(String namedQuery, Map<String, ? extends Object> parametros) throws ExcecaoBancoConexao, ExcecaoBanco;
    
    public List<T> findByNamedQueryAndNamedParams(String namedQuery, Map<String, ? extends Object> parametros, EntityManager em) throws ExcecaoBancoConexao, ExcecaoBanco;

    public PageList<T> findByNamedQueryAndNamedParams(String namedQuery, Map<String, ? extends Object> parametros, int first, int max, boolean isBuscarTotal) throws ExcecaoBancoConexao, ExcecaoBanco;

    public List<?>[] findByNamedQueryAndNamedParams(String namedQuery, Map<String, ? extends Object> parametros, Class<?>... classes) throws ExcecaoBancoConexao, ExcecaoBanco;

    public PageList<?>[] findByNamedQueryAndNamedParams(String namedQuery, Map<String, ? extends Object> parametros, int first, int max, boolean isBuscarTotal, Class<?>... classes) throws ExcecaoBancoConexao, ExcecaoBanco;

    public List<T> findByNamedQueryAndNamedParams(String namedQuery, Map<String, ? extends Object> parametros, CriterioOrdenacao[] criterios) throws ExcecaoBancoConexao, ExcecaoBanco;
    
	public List<T> findByNamedQueryAndNamedParams(String namedQuery, Map<String, ? extends Object> parametros, CriterioOrdenacao[] criterios, EntityManager em) throws ExcecaoBancoConexao, ExcecaoBanco;

	public PageList<T> findByNamedQueryAndNamedParams(String namedQuery, Map<String, ? extends Object> parametros, int first, int max, boolean isBuscarTotal, CriterioOrdenacao[] criterios) throws ExcecaoBancoConexao, ExcecaoBanco;
    
    public PageList<T> findByNamedQueryAndNamedParams(String namedQuery, Map<String, ? extends Object> parametros, int first, int max, boolean isBuscarTotal, CriterioOrdenacao[] criterios, EntityManager em) throws ExcecaoBancoConexao, ExcecaoBanco;

    public List<?>[] findByNamedQueryAndNamedParams(String namedQuery, Map<String, ? extends Object> parametros, CriterioOrdenacao[] criterios, Class<?>... classes) throws ExcecaoBancoConexao, ExcecaoBanco;

    /**
     * Widest signature: it combines paging, sort keys, an explicit EntityManager and result
     * classes.
     */
    public PageList<?>[] findByNamedQueryAndNamedParams(String namedQuery, Map<String, ? extends Object> parametros, int first, int max, boolean isBuscarTotal, CriterioOrdenacao[] criterios, EntityManager em, Class<?>... classes) throws ExcecaoBancoConexao, ExcecaoBanco;

    public List<?>[] findByNamedQueryAndNamedParams(String namedQuery, Map<String, ? extends Object> parametros, EntityManager em, Class<?>... classes) throws ExcecaoBancoConexao, ExcecaoBanco;

    public List<?>[] findByNamedQueryAndNamedParams(String namedQuery, Map<String, ? extends Object> parametros, CriterioOrdenacao[] criterios, EntityManager em, Class<?>... classes) throws ExcecaoBancoConexao, ExcecaoBanco;
    
    /**
     * saveAtomico takes neither a Transacao nor an EntityManager, while the two save overloads
     * take the one to work in. Every form returns a T.
     */
    public T saveAtomico(T object) throws ExcecaoBancoValorColuna, ExcecaoBancoConexao, ExcecaoBancoViolacaoIntegridade, ExcecaoBanco;

    public T save(T object, Transacao transacao) throws ExcecaoBancoValorColuna, ExcecaoBancoConexao, ExcecaoBancoViolacaoIntegridade, ExcecaoBanco;
    
    public T save(T object, EntityManager em) throws ExcecaoBancoValorColuna, ExcecaoBancoConexao, ExcecaoBancoViolacaoIntegridade, ExcecaoBanco;
    
    /**
     * Supplies the Transacao for the overloads that take one. Transacao declares begin, commit and
     * rollback for it.
     */
    public Transacao getTransacao() throws ExcecaoBanco;

    /**
     * The list forms of save follow the same three-way split: an Atomico form, a Transacao form
     * and an EntityManager form.
     */
    public List<T> saveListaAtomico(List<T> lista) throws ExcecaoBancoValorColuna, ExcecaoBancoConexao, ExcecaoBancoViolacaoIntegridade, ExcecaoBanco;

    public List<T> saveLista(List<T> lista, Transacao transacao) throws ExcecaoBancoValorColuna, ExcecaoBancoConexao, ExcecaoBancoViolacaoIntegridade, ExcecaoBanco;

    public List<T> saveLista(List<T> lista, EntityManager em) throws ExcecaoBancoValorColuna, ExcecaoBancoConexao, ExcecaoBancoViolacaoIntegridade, ExcecaoBanco;

    /**
     * Deletes declare ExcecaoBancoEntidadeReferenciada in addition to the connection and general
     * exceptions.
     */
    public void deleteAtomico(T object) throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco;

    public void delete(T object, Transacao transacao) throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco;
    
    public void delete(T object, EntityManager em) throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco;
    
    /**
     * Returns an int. Its EntityManager overload, further down, declares only ExcecaoBancoConexao
     * and ExcecaoBanco.
     */
    public int deleteByExample(T object) throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco;
    
    /**
     * Run an HQL string or a named query with named parameters and return an int. Each has an
     * EntityManager overload and a form without one.
     */
    public int executeQueryByHql(final String hql, final Map< String, ? extends Object > parametros, final EntityManager em) throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco;
    
    public int executeQueryByHql(final String hql, final Map< String, ? extends Object > parametros) throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco;
    
    public int executeQueryByNamedQuery(final String nameQuery, final Map< String, ? extends Object > parametros, final EntityManager em) throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco;
    
    public int executeQueryByNamedQuery(final String nameQuery, final Map< String, ? extends Object > parametros) throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco;

    /**
     * Takes two T instances, the first named for the update and the second for the where part. The
     * EntityManager overload does not declare ExcecaoBancoEntidadeReferenciada, so callers catch
     * different checked exceptions for each overload.
     */
    public int updateByExample(final T instanciaExemploUpdate, final T instanciaExemploWhere) throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco;

    public int updateByExample(final T instanciaExemploUpdate, final T instanciaExemploWhere, final EntityManager em) throws ExcecaoBancoConexao, ExcecaoBanco;
    
    public int deleteByExample(T object, EntityManager em) throws ExcecaoBancoConexao, ExcecaoBanco;

    /**
     * The list forms of delete follow the same Atomico, Transacao and EntityManager split.
     */
    public void deleteListaAtomico(List<T> lista) throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco;

    public void deleteLista(List<T> lista, Transacao transacao) throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco;

    public void deleteLista(List<T> lista, EntityManager em) throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco;
    
    /**
     * Takes a list to save and a list to delete in one call and returns a List<T>; deleteFirst is
     * the flag that orders the two.
     */
    public List<T> saveAndDeleteListaAtomico(List<T> listaSalvar, List<T> listaApagar, boolean deleteFirst) throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco;
    
    public List<T> saveAndDeleteLista(List<T> listaSalvar, List<T> listaApagar, boolean deleteFirst, Transacao transacao) throws ExcecaoBancoConexao, ExcecaoBancoEntidadeReferenciada, ExcecaoBanco;

    /**
     * Returns a T and declares ExcecaoBancoEntidadeNaoEncontrada alongside ExcecaoBanco.
     */
    public T refresh(T entidade) throws ExcecaoBancoEntidadeNaoEncontrada, ExcecaoBanco;
}
