/*
 * Body of the forgot-password validate call, carrying the reset code.
 */
package br.com.dalrero.beans.VO;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TokenTrocaDeSenhaRequestVO {

    private String token;
}
