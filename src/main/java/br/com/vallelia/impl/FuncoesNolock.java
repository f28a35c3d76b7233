package br.com.vallelia.impl;

import org.hibernate.boot.MetadataBuilder;
import org.hibernate.boot.spi.MetadataBuilderContributor;
import org.hibernate.dialect.function.SQLFunctionTemplate;
import org.hibernate.type.StandardBasicTypes;

/*
 * Registra as funções HQL nolock() e nolockdistinct() que queryComOrder escreve
 * no início do select: uma coluna constante, que tratarParaNamedQuery e doScroll
 * descartam.
 */
public class FuncoesNolock implements MetadataBuilderContributor {

	@Override
	public void contribute(MetadataBuilder metadataBuilder) {
		metadataBuilder.applySqlFunction("nolock",
				new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "0"));
		metadataBuilder.applySqlFunction("nolockdistinct",
				new SQLFunctionTemplate(StandardBasicTypes.INTEGER, "distinct 0"));
	}
}
