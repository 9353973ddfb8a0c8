/*
 * A login account persisted in the usuario table that Spring Security also uses directly as its
 * UserDetails, so the loaded entity itself becomes the request's principal. Lombok's getters for
 * username and password satisfy UserDetails. Username and email are unique, and both are required
 * at the database level along with password. Role, viaSegura and status are stored by enum name.
 * getAuthorities turns the role into the ROLE_ authorities that the hasRole rules check.
 */
package br.com.dalrero.beans;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The account-state methods of UserDetails keep their defaults (always true): loginUser checks
 * expiry and suspension itself after authenticating.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "usuario")
public class Usuario implements UserDetails {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "oid_usuario")
    private Integer id;

    @Column(nullable = false, unique = true)
    private String username;

    @Column(nullable = false, unique = true)
    private String email;

    private String empresa;

    /**
     * After registration this holds the encoder's hash, which the admin test checks with
     * PasswordEncoder.matches.
     */
    @Column(nullable = false)
    private String password;

    /**
     * Null is accepted, and users with a null date log in during the tests.
     */
    private LocalDate datExpiracao;

    @Enumerated(EnumType.STRING)
    private ViaSegura viaSegura;

    @Enumerated(EnumType.STRING)
    private UsuarioRole role;

    @Enumerated(EnumType.STRING)
    private UsuarioStatus status;

    /**
     * Status is not a parameter, so it stays null until something sets it.
     */
    public Usuario(String username, String email, String empresa, String password, LocalDate datExpiracao, ViaSegura viaSegura, UsuarioRole role) {
        this.username = username;
        this.email = email;
        this.empresa = empresa;
        this.password = password;
        this.datExpiracao = datExpiracao;
        this.viaSegura = viaSegura;
        this.role = role;
    }

    /**
     * An ADMIN holds USER's authority too.
     */
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // A null role falls through to ROLE_USER alone, the same as USER.
        if (this.role == UsuarioRole.ADMIN) {
            return List.of(new SimpleGrantedAuthority("ROLE_ADMIN"), new SimpleGrantedAuthority("ROLE_USER"));
        }
        return List.of(new SimpleGrantedAuthority("ROLE_USER"));
    }
}
