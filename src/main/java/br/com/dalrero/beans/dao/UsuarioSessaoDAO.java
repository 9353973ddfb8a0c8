package br.com.dalrero.beans.dao;

import br.com.dalrero.beans.UsuarioSessao;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UsuarioSessaoDAO extends JpaRepository<UsuarioSessao, Integer> {

    /**
     * The user's newest session by login time, logged out or not.
     */
    @Query("SELECT s FROM UsuarioSessao s WHERE s.usuario.id = :usuarioId ORDER BY s.datHorLogin DESC, s.sessaoID DESC LIMIT 1")
    Optional<UsuarioSessao> findLastLoginByUserId(@Param("usuarioId") Integer usuarioId);

    /**
     * Bulk delete needs an active transaction and returns the number of rows removed.
     */
    @Modifying
    @Query("DELETE FROM UsuarioSessao s WHERE s.usuario.id = :usuarioId")
    Integer deleteSessionsByUserId(@Param("usuarioId") Integer usuarioId);

    /**
     * The newest open session of the user who owns this token; empty when the token's own session
     * is unknown or already logged out.
     */
    @Query("SELECT s FROM UsuarioSessao s WHERE s.datHorLogout IS NULL AND s.usuario = "
            + "(SELECT t.usuario FROM UsuarioSessao t WHERE t.token = :token AND t.datHorLogout IS NULL) "
            + "ORDER BY s.datHorLogin DESC, s.sessaoID DESC LIMIT 1")
    Optional<UsuarioSessao> findLastSessionByToken(@Param("token") String token);

    /**
     * Null when no session has this token.
     */
    UsuarioSessao findByToken(String token);
}
