/*
 * Request body holding only a new expiration date, with no time part.
 */
package br.com.dalrero.beans.VO;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RenewExpirationRequestVO {
    private LocalDate expDate;
}
