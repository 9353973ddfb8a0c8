/*
 * Enumerates the two states of a password-reset token, each with a lowercase string label.
 */
package br.com.dalrero.beans;

public enum TokenEsqueciMinhaSenhaStatus {

    ATIVO ("ativo"),
    USADO ("usado");

    private String status;

    TokenEsqueciMinhaSenhaStatus(String status){
        this.status = status;
    }

    public String getStatus(){
        return this.status;
    }
}
