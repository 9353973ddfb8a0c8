/*
 * Request carrying a token and a password for a password change.
 */
package br.com.dalrero.beans.VO;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TrocaDeSenhaByUserRequestVO {

    private String token;
    private String password;
}
