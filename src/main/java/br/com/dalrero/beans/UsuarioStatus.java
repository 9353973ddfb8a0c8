/*
 * Account states, each tied to lowercase text.
 */
package br.com.dalrero.beans;

public enum UsuarioStatus {

    ATIVO("ativo"),
    SUSPENSO("suspenso"),
    EXPIRADO("expirado");

    private String status;

    UsuarioStatus(String status){
        this.status = status;
    }

    /**
     * SUSPENSO gives "suspenso" here, while name() still gives "SUSPENSO".
     */
    public String getStatus(){
        return this.status;
    }
}
