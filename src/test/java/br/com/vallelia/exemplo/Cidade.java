/*
 * Minimal city entity for the examples and tests, with a database-generated identity id and a name
 * column. getIdentificador returns that id, which stays null until an insert assigns it.
 */
package br.com.vallelia.exemplo;

import br.com.vallelia.dao.Entidade;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class Cidade extends Entidade {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column
	private Long id;

	@Column
	private String nome;

	public Cidade() {
	}

	public Cidade(String nome) {
		this.nome = nome;
	}

	@Override
	public Serializable getIdentificador() {
		return id;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	@Override
	public String toString() {
		// Prints the id as null for a city that has not been saved yet.
		return "Cidade " + id + " " + nome;
	}
}
