/*
 * User id plus the new role, sent as an enum name such as "ADMIN".
 */
package br.com.dalrero.beans.VO;

import br.com.dalrero.beans.UsuarioRole;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TrocaDeCargoRequestVO {

    private Integer id;
    private UsuarioRole role;
}
