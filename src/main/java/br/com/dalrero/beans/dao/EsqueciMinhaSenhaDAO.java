/*
 * Spring Data repository for EsqueciMinhaSenha rows keyed by Integer, adding a bulk delete per
 * user and a lookup by reset token.
 */
package br.com.dalrero.beans.dao;

import br.com.dalrero.beans.EsqueciMinhaSenha;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface EsqueciMinhaSenhaDAO extends JpaRepository<EsqueciMinhaSenha,Integer> {

    @Modifying
    @Query("DELETE FROM EsqueciMinhaSenha e WHERE e.usuario.id = :usuarioId")
    Integer deleteByUserId(@Param("usuarioId") Integer usuarioId);

    /**
     * A derived query on tokenNovaSenha that yields null when no row matches.
     */
    EsqueciMinhaSenha findByTokenNovaSenha(String token);
}
