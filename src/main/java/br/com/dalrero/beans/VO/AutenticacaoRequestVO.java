/*
 * Login body: the username and raw password to authenticate.
 */
package br.com.dalrero.beans.VO;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AutenticacaoRequestVO {

    private String username;
    private String password;
}
