/*
 * Request pairing an id with the ViaSegura value to apply to it.
 */
package br.com.dalrero.beans.VO;

import br.com.dalrero.beans.ViaSegura;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TrocaDePermissaoViaSeguraRequestVO {

    private Integer id;

    private ViaSegura viaSegura;
}
