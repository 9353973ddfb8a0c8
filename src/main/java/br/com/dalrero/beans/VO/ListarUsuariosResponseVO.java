/*
 * One row of the admin user list, filled through the all-args constructor in field order. Role and
 * status serialize by enum name, so the list test reads "ATIVO" or "EXPIRADO".
 */
package br.com.dalrero.beans.VO;

import br.com.dalrero.beans.UsuarioRole;
import br.com.dalrero.beans.UsuarioStatus;
import br.com.dalrero.beans.ViaSegura;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ListarUsuariosResponseVO {

    private Integer id;

    private String username;

    private String empresa;

    private String email;

    private UsuarioRole role;

    private ViaSegura viaSegura;

    private LocalDate datExpiracao;

    /**
     * Null for a user with no recorded session.
     */
    private LocalDateTime lastLogin;

    private UsuarioStatus status;
}
