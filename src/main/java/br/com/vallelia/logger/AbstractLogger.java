/*
 * Subclasses log an entity change from its new and old states, operation kind and time, and supply
 * a Hibernate dialect.
 */
package br.com.vallelia.logger;

import br.com.vallelia.dao.Entidade;

import java.util.Date;

import org.hibernate.dialect.Dialect;

public abstract class AbstractLogger {

	public abstract <E extends Entidade> void log(E entidadeNew, E entidadeOld,
			TipoOperacao tipoOperacao, Date dataHora) throws Exception;

	protected abstract Dialect getDialect();

}
