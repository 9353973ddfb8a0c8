/*
 * Carries an authentication result: a token, the user's role, the ViaSegura flag and an id, built
 * through Lombok.
 */
package br.com.dalrero.beans.VO;

import br.com.dalrero.beans.UsuarioRole;
import br.com.dalrero.beans.ViaSegura;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AutenticacaoResponseVO {

    private String token;

    private UsuarioRole role;

    private ViaSegura viaSegura;

    private Integer id;

}
