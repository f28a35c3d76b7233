/*
 * Begins, commits and rolls back a unit of work, reporting failures as ExcecaoBanco.
 */
package br.com.vallelia.dao;

import br.com.vallelia.excecao.excecaobanco.ExcecaoBanco;

public interface Transacao {

    void begin() throws ExcecaoBanco;

    void commit() throws ExcecaoBanco;

    void rollback() throws ExcecaoBanco;

}
