/*
 * Base class for persistent entities; each subclass supplies getIdentificador, and equality and
 * hashing rest on that identifier.
 */
package br.com.vallelia.dao;

import java.io.Serializable;

public abstract class Entidade implements Serializable {

    private static final long serialVersionUID = -6450967605155915309L;

    public abstract Serializable getIdentificador();

    /**
     * Different runtime classes never match. A null other, or a null identifier on this side, ends
     * in false through the caught exception.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        try {
            if (!getClass().equals(other.getClass())) {
                return false;
            }
            return this.getIdentificador().equals(((Entidade) other).getIdentificador());
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Falls back to the identity hash while there is no identifier.
     */
    @Override
    public int hashCode() {
        return this.getIdentificador() == null ? super.hashCode() : this.getIdentificador().hashCode();
    }
}
