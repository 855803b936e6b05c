/*
 * Asks the web service for the robot's sync status by posting the configured credentials, code and
 * CNPJ as a form to the status_sinc endpoint, and returns the response body as text. On any
 * failure it logs the error, waits a fixed time and returns an empty string, so callers must treat
 * empty as no answer.
 */
package engines;

import e.robot.Config;
import e.robot.Constantes;
import e.robot.Log;
import e.robot.WSConf;

import jpkj.Util;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;

/**
 * 
 *  Esta classe tem o papel de atualizar o status de sincronismo do robô.
 */
public class UpdateStatusSinc {
	/**
	 *
	 * Este método consulta o Web Service e retorna o status de sincronização do robô.
	 * @return String  A resposta do Web Service, ou vazio em caso de falha.
	 * @see Constantes
	 */
    public String updateStatusSincronizacao(){
        String codigo = Config.get("CÓDIGO");
        String cnpj = Config.get("CNPJ");
        String retorno = "";
        try {
            String url = "";

            // Debug mode sends the request to the debug host instead of the production host.
            if (Config.debug){
                url = "http://"+WSConf.DEBUG_IP+"/ws/status_sinc";
            }else{
                url = "http://"+WSConf.WS_IP+"/ws/status_sinc";
            }    		
            
            retorno = Request
                    .Post(url)
                    .bodyForm(Form.form()
                            .add("usuario", WSConf.WS_USER)
                            .add("senha", WSConf.WS_PWD)
                            .add("id", codigo)
                            .add("cnpj", cnpj)
                            .build())
                    .execute()
                    .returnContent()
                    .toString();
            return retorno;
        					
        }catch(Exception e1){
            Log.insert(22,"Erro ao tentar gravar os dados de hardware no Web Service: \n"+Util.exeptionToString(e1));
            //espera antes de retornar
            try {
				// The pause delays the empty return even when the request failed quickly; an
				// interrupted pause is only logged and the empty result is still returned.
				Thread.sleep(Constantes.TEMPO_TENTATIVA_HARDWARE);
			} catch (InterruptedException ex) {
	            Log.insert(13,"Uma falha ocorreu no sleep \n"+Util.exeptionToString(ex));
	        }
            return retorno;
        }        
   }

}
