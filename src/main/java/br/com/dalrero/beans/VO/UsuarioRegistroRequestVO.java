/*
 * Admin registration body whose fields mirror Usuario's constructor. The JSON sends dates as ISO
 * text such as "2099-01-01" and enums by name.
 */
package br.com.dalrero.beans.VO;

import br.com.dalrero.beans.UsuarioRole;
import br.com.dalrero.beans.ViaSegura;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UsuarioRegistroRequestVO {

    private String username;
    private String email;
    private String empresa;
    private String password;
    private LocalDate datExpiracao;
    private ViaSegura viaSegura;
    private UsuarioRole role;
}
