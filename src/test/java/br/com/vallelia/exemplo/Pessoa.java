/*
 * Person entity with a name, an age and a many-to-one city stored in column cidade_id. It also
 * carries the named queries the tests run through the generic DAO. Together they cover a query
 * written without select, positional ?1 and named parameters, a collection bound to in, a
 * two-column projection, a distinct projection and a bulk update.
 */
package br.com.vallelia.exemplo;

import br.com.vallelia.dao.Entidade;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

@Entity
@NamedQueries({
	// Has no select clause, yet the DAO returns whole Pessoa entities for it.
	@NamedQuery(name = "Pessoa.porNome", query = "from Pessoa p where p.nome like :nome"),
	@NamedQuery(name = "Pessoa.porIdade", query = "select p from Pessoa p where p.idade >= ?1"),
	@NamedQuery(name = "Pessoa.nomeIdade", query = "select p.nome, p.idade from Pessoa p where p.idade >= ?1"),
	@NamedQuery(name = "Pessoa.nomeIdadePorIdades", query = "select p.nome, p.idade from Pessoa p where p.idade in :idades"),
	@NamedQuery(name = "Pessoa.idadesDistintas", query = "select distinct p.idade from Pessoa p"),
	@NamedQuery(name = "Pessoa.envelhecer", query = "update Pessoa p set p.idade = p.idade + 1 where p.nome = :nome")
})
public class Pessoa extends Entidade {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column
	private Long id;

	@Column
	private String nome;

	@Column
	private Integer idade;

	@ManyToOne
	@JoinColumn(name = "cidade_id")
	private Cidade cidade;

	public Pessoa() {
	}

	public Pessoa(String nome, Integer idade, Cidade cidade) {
		this.nome = nome;
		this.idade = idade;
		this.cidade = cidade;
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

	public Integer getIdade() {
		return idade;
	}

	public void setIdade(Integer idade) {
		this.idade = idade;
	}

	public Cidade getCidade() {
		return cidade;
	}

	public void setCidade(Cidade cidade) {
		this.cidade = cidade;
	}

	@Override
	public String toString() {
		// Embeds the city's own toString, which prints null for a person without a city.
		return "Pessoa " + id + " " + nome + " " + idade + " (" + cidade + ")";
	}
}
