/*
 * Read-only List holding one page of query results together with a total count. The constructor
 * wraps the given list with Collections.unmodifiableList, and every List method delegates to that
 * wrapper. Reads work normally, while mutating calls throw UnsupportedOperationException.
 * getListaInterna returns a mutable ArrayList copy for callers that need to change the rows.
 */
package br.com.vallelia.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PageList<E> implements List< E > , Serializable {

    private static final long serialVersionUID = -8088513146466506843L;

    /**
     * An unmodifiable view, not a copy, so later changes to the list passed to the constructor
     * still show through here.
     */
    private final List< E > listaInterna;

    /**
     * Boxed, so the constructor accepts a null total.
     */
    private final Long total;

    /**
     * A null lista becomes an empty page. totalItens is stored as given and need not equal the
     * page size; for example, 10 rows out of a 250-row result.
     */
    public PageList( List< E > lista, Long totalItens ) {
        if ( lista == null ) {
            lista = new ArrayList< E >();
        }
        this.listaInterna = Collections.unmodifiableList( lista );
        this.total = totalItens;
    }

    /**
     * Unboxes total, so this throws NullPointerException when the constructor received a null
     * totalItens.
     */
    public long getTotal() {
        return total;
    }

    /**
     * Each call returns a fresh copy, and edits to it never reach this PageList.
     */
    public ArrayList< E > getListaInterna() {
        return new ArrayList< E >( this.listaInterna );
    }

    @Override
    public int size() {
        return this.listaInterna.size();
    }

    @Override
    public boolean isEmpty() {
        return this.listaInterna.isEmpty();
    }

    @Override
    public boolean contains( Object objeto ) {
        return this.listaInterna.contains( objeto );
    }

    /**
     * Iterators and list iterators come from the unmodifiable view, so their remove, set and add
     * calls throw as well.
     */
    @Override
    public Iterator< E > iterator() {
        return this.listaInterna.iterator();
    }

    @Override
    public Object [] toArray() {
        return this.listaInterna.toArray();
    }

    @Override
    public < T > T [] toArray( T [] arrayDeT ) {
        return this.listaInterna.toArray( arrayDeT );
    }

    /**
     * This and the other mutators below reach the unmodifiable view and throw
     * UnsupportedOperationException instead of changing the page.
     */
    @Override
    public boolean add( E objeto ) {
        return this.listaInterna.add( objeto );
    }

    @Override
    public boolean remove( Object objeto ) {
        return this.listaInterna.remove( objeto );
    }

    @Override
    public boolean containsAll( Collection< ? > colecao ) {
        return this.listaInterna.containsAll( colecao );
    }

    @Override
    public boolean addAll( Collection< ? extends E > colecao ) {
        return this.listaInterna.addAll( colecao );
    }

    @Override
    public boolean addAll( int indice, Collection< ? extends E > colecao ) {
        return this.listaInterna.addAll( indice, colecao );
    }

    @Override
    public boolean removeAll( Collection< ? > colecao ) {
        return this.listaInterna.removeAll( colecao );
    }

    @Override
    public boolean retainAll( Collection< ? > colecao ) {
        return this.listaInterna.retainAll( colecao );
    }

    @Override
    public void clear() {
        this.listaInterna.clear();
    }

    @Override
    public E get( int indice ) {
        return this.listaInterna.get( indice );
    }

    @Override
    public E set( int indice, E objeto ) {
        return this.listaInterna.set( indice, objeto );
    }

    @Override
    public void add( int indice, E objeto ) {
        this.listaInterna.add( indice, objeto );
    }

    @Override
    public E remove( int indice ) {
        return this.listaInterna.remove( indice );
    }

    @Override
    public int indexOf( Object objeto ) {
        return this.listaInterna.indexOf( objeto );
    }

    @Override
    public int lastIndexOf( Object objeto ) {
        return this.listaInterna.lastIndexOf( objeto );
    }

    @Override
    public ListIterator< E > listIterator() {
        return this.listaInterna.listIterator();
    }

    @Override
    public ListIterator< E > listIterator( int indice ) {
        return this.listaInterna.listIterator( indice );
    }

    /**
     * The sublist is also a read-only view over the same backing list.
     */
    @Override
    public List< E > subList( int indiceInicio, int indiceFim ) {
        return this.listaInterna.subList( indiceInicio, indiceFim );
    }

}
