/*
 * Spring Data repository for Usuario keyed by Integer, with derived single-result lookups by
 * username and by email.
 */
package br.com.dalrero.beans.dao;

import br.com.dalrero.beans.Usuario;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Repository;

@Repository
public interface UsuarioDAO extends JpaRepository<Usuario, Integer> {

    /**
     * Hands the match back typed as UserDetails for the security layer.
     */
    UserDetails findByUsername(String username);

    Usuario findByEmail(String email);
}
