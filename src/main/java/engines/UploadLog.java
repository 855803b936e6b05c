/*
 * Uploads unsent log rows from the local SQLite table to the web service as one JSON array,
 * retrying up to a fixed number of attempts. Each attempt marks the rows it packs as sent before
 * posting. If anything throws, it sets those same rows back to unsent, so a failed post loses no
 * row. The thread runs once and stops after the first successful post or when attempts run out.
 */
package engines;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

import e.robot.Config;
import e.robot.Constantes;
import e.robot.Dbs;
import e.robot.Log;
import e.robot.WSConf;

import jpkj.List;
import jpkj.Map;
import jpkj.Util;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;

public class UploadLog extends Thread{
    @Override
	public void run(){
    	System.gc();
    	this.setName("Upload Logs");
	    		
	        int t = 1;
	        while(t <= Constantes.MAXTENTATIVAS){
	            // Created fresh for each attempt, so a rollback only touches rows taken in that
	            // attempt.
	            List<String> ids = new List<String>();

	            try{
				    System.out.println("Começando o UploadLog. Tentativa "+t);
					
					String cliente = Config.get("CÓDIGO");	        	
		        	List<Map<String, String>> logs = Dbs.sqlite.get("SELECT ID,TIPO,MOMENTO,DESCRICAO,MINUTOS FROM LOG WHERE ENVIADO = 0");

		        	
		        	JsonArray linhas = Json.array();
		        	//Trata o envio do CADASTRO.
		    		String cadastro = Config.get("CADASTRO");
		    		
		            // Rows are flagged ENVIADO = 1 one by one while the array is built, and an
		            // empty array is still posted when no row is pending. For example, if rows 4,
		            // 7 and 9 are unsent, all three are flagged and ids holds 4, 7 and 9.
		            for (Map<String, String> log:logs){
		            	JsonObject linha = Json.object();
		            	linha.add("TIPO", log.get("TIPO"));
		            	linha.add("MOMENTO", log.get("MOMENTO"));
		            	linha.add("DESCRICAO", log.get("DESCRICAO"));
		            	linha.add("MINUTOS", log.get("MINUTOS"));
		            	linha.add("CADASTRO", cadastro);
		            	linhas.add(linha);
		                Dbs.sqlite.exec("UPDATE LOG SET ENVIADO = 1 WHERE ID = "+log.get("ID"));
		                ids.add(log.get("ID"));
		            }
		            
		            String url = "http://"+WSConf.WS_IP+"/ws/logs";
		            
		            if (Config.debug)
		            	url = "http://"+WSConf.DEBUG_IP+"/ws/logs";
	
					//Envia os logs em JSON ao Web Service
					Request
							.Post(url)
							.bodyForm(Form.form()
									.add("usuario", WSConf.WS_USER)
									.add("senha", WSConf.WS_PWD)
									.add("cliente", String.valueOf(cliente))
									.add("logs", linhas.toString(WriterConfig.PRETTY_PRINT))
									.build())
							.execute()
							.returnContent()
							.toString();			
					
					// After a successful post the thread waits one minute, then leaves the loop
					// and ends.
					Thread.sleep(60000);
				    break; //saindo do laço
				}catch(Exception e1){e1.printStackTrace();
	                Log.insert(13,"Não foi possivel enviar o log "+Util.exeptionToString(e1));
	                System.out.println("Erro de conexão no UploadLog");
	                
	                //volta os logs para serem enviados na proxima tentativa
	                for(String id : ids){
	                    Dbs.sqlite.exec("UPDATE LOG SET ENVIADO = 0 WHERE ID = "+id);
	                }
	            
			        try {
						// Between failed attempts it waits the retry interval, then t counts the
						// attempt, so a MAXTENTATIVAS of 3 allows at most three posts.
						sleep(Constantes.TEMPOPROXIMATENTATIVA);
					} catch (InterruptedException ex) {
			            Log.insert(13,"Uma falha ocorreu no sleep \n"+Util.exeptionToString(ex));
			        }
	                t++;
	            }
	        }
	    }
	}
