/*
 * Maps one row of usuario_sessao to an entity tying a session token to a user, with login and
 * logout timestamps.
 */
package br.com.dalrero.beans;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity
@Table(name = "usuario_sessao")
public class UsuarioSessao {

    /**
     * The database identity column assigns the key, so it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "oid_sessao")
    private Integer sessaoID;

    /**
     * Many sessions can point to one user, and the non-null column means a user must be set before
     * saving.
     */
    @ManyToOne
    @JoinColumn(name = "oid_usuario", nullable = false)
    private Usuario usuario;

    @Column(name = "dat_hor_login")
    @Temporal(TemporalType.TIMESTAMP)
    private LocalDateTime datHorLogin;

    @Column(name = "dat_hor_logout")
    @Temporal(TemporalType.TIMESTAMP)
    private LocalDateTime datHorLogout;

    /**
     * A duplicate token breaks the unique constraint when written.
     */
    @Column(name = "token", nullable = false, unique = true)
    private String token;
}
