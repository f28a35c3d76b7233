/*
 * Abstract logger base that obliges subclasses to record one operation on an entity, given new and
 * old values of the same entity type, the operation type, a date and an EntityManager.
 */
package br.com.vallelia.impl;

import br.com.vallelia.dao.Entidade;
import br.com.vallelia.logger.AbstractLogger;
import br.com.vallelia.logger.TipoOperacao;

import java.util.Date;

import javax.persistence.EntityManager;

public abstract class AbstractLoggerImpl extends AbstractLogger {
	
	public abstract <E extends Entidade> void log(E entidadeNew, E entidadeOld,
			TipoOperacao tipoOperacao, Date data, EntityManager em) throws Exception;
				
}
