/*
 * The three change kinds passed to AbstractLogger.log: insert, update, delete.
 */
package br.com.vallelia.logger;

public enum TipoOperacao {
	INSERT, UPDATE, DELETE;
}
