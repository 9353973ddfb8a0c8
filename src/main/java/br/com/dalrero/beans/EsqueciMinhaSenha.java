/*
 * A password-reset code stored in esqueci_minha_senha: the code text, the moment it stops being
 * valid, a status and the user it belongs to. Lombok generates the accessors, equals/hashCode and
 * the empty constructor JPA needs. The four-argument constructor leaves id null, so the database
 * assigns it on insert.
 */
package br.com.dalrero.beans;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Data
@NoArgsConstructor
@Entity
@Table(name = "esqueci_minha_senha")
public class EsqueciMinhaSenha {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "oid_esqueci_minha_senha")
    private Integer id;

    /**
     * The database drops the reset code together with its user.
     */
    @ManyToOne
    @JoinColumn(name = "oid_usuario", nullable = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    private Usuario usuario;

    private LocalDateTime datHorExpiracaoToken;

    private String tokenNovaSenha;

    /**
     * Stored as the constant's name, so renaming a constant would strand rows already saved under
     * the old name.
     */
    @Enumerated(EnumType.STRING)
    private TokenEsqueciMinhaSenhaStatus status;

    public EsqueciMinhaSenha(Usuario usuario, LocalDateTime datHorExpiracaoToken, String tokenNovaSenha, TokenEsqueciMinhaSenhaStatus status) {
        this.usuario = usuario;
        this.datHorExpiracaoToken = datHorExpiracaoToken;
        this.tokenNovaSenha = tokenNovaSenha;
        this.status = status;
    }
}
