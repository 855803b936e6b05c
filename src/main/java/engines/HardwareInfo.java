/*
 * Background thread that repeatedly gathers host data through OSHI: host name, OS family and
 * version, IPv4 addresses per interface, CPU name, bitness, and total and available memory. It
 * stores each value in Config and posts them, together with connection settings from Config, to
 * the hardware endpoint of the web service. Each probe has its own try/catch/finally, so one
 * failure writes a readable fallback text instead of stopping the others. The CONFIG rows are
 * created with empty values once, before the loop. After a successful post, or when no code is
 * configured, the thread sleeps TEMPO_TENTATIVA_HARDWARE and starts again.
 */
package engines;

import e.robot.Config;
import e.robot.Constantes;
import e.robot.Dbs;
import e.robot.Log;
import e.robot.WSConf;

import jpkj.Util;
import jpkj.UtilFile;

import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;

import oshi.SystemInfo;
import oshi.hardware.NetworkIF;

public class HardwareInfo extends Thread {

    public HardwareInfo() {
        this.setName("Update Hardware");
    }

    @Override
    public void run() {
        System.gc();

        // Read once when the thread starts, so a later change to DEBUG has no effect on this
        // thread.
        String DEBUG = Config.contains("DEBUG") ? Config.get("DEBUG").trim() : "0";

        
        // The version, CNPJ and ODBC values are also read only once, outside the loop, and reused
        // in every post.
        String versao_erobo = UtilFile.load("version.txt");

        
    	String cnpj = Config.get("CNPJ");

    	String nome_conexao = Config.get("ODBC DNS");
    	String usuario = Config.get("ODBC USUARIO");
    	String senha = Config.get("ODBC SENHA");

    	//Inclui os registros no banco caso não existam
    	inicializaCampoBancoLocal("NOME ESTACAO");
    	inicializaCampoBancoLocal("SISTEMA OPERACIONAL");
    	inicializaCampoBancoLocal("IP LOCAL");
    	inicializaCampoBancoLocal("PROCESSADOR");
    	inicializaCampoBancoLocal("BITS");
    	inicializaCampoBancoLocal("MEMORIA");
    	inicializaCampoBancoLocal("MEMORIA DISPONIVEL");

        while (true) {

        	try {
        		//Instancia a classe
        		SystemInfo si = new SystemInfo();
        		int bits = 0;
        		String codigo = Config.get("CÓDIGO").trim();

        		String nomeEstacao = "";
        		String family = "";
        		String mac = "";
        		String ipAddress = "";
        		String processador = "";
        		String strBits = "";
        		Long memoriaRAMTotal = null;
        		Long memoria_disponivel = null;
        		String strMemoriaRAMTotal = "";
        		String strMemoriaRAMDisponivel = "";

        		//Nome da Estação
        		try {

        			nomeEstacao = si.getOperatingSystem().getNetworkParams().getHostName();

        		} catch (Exception e) {
        			nomeEstacao = "Não foi possível obter o nome da estação.";
        			Log.insert(22,"Erro na detecção do hardware: Erro no nome da estação: \n" + Util.exeptionToString(e));
        		} finally {
        			// Runs in finally, so Config always receives either the host name or the
        			// fallback message.
        			Config.set("NOME ESTACAO", nomeEstacao);
        		}


        		//Família do SO
        		try {

        			family = si.getOperatingSystem().getFamily();

        			//Versão
        			family = family + " "  + si.getOperatingSystem().getVersionInfo().getVersion();

        		} catch (Exception e) {
        			family = "Não foi possível obter o sistema operacional ou sua versão.";
        			Log.insert(22,"Erro na detecção do hardware:: Erro no nome do sistema operacional: \n" + Util.exeptionToString(e));
        		} finally {
        			Config.set("SISTEMA OPERACIONAL", family);
        		}


    			//Dados de rede

    			//Lista de interfaces de rede do Hardware
    			for (NetworkIF net : si.getHardware().getNetworkIFs()) {

    				//Obtém a mac
    				try {

    					mac = net.getMacaddr();

    				} catch (Exception e) {
    					mac = mac + "Não foi possível obter o registro MAC Address" + "\r\n";
            			Log.insert(22,"Erro na detecção do hardware: Erro no MAC: \n" + Util.exeptionToString(e));
    				}

    				// Interfaces whose MAC begins with "00:00" are skipped entirely, so they add
    				// no addresses and do not touch IP LOCAL.
    				if (!mac.startsWith("00:00")) {
    					//Obtém os IPs de cada interface de rede
    					try {

    						for (String addr : net.getIPv4addr()) {
    							ipAddress = ipAddress + "IP v4 = " + addr + "<br>" + "\r\n";
    							ipAddress = ipAddress + "MAC = " + mac + "<br>" + "\r\n";
    							ipAddress = ipAddress + "<br>" + "\r\n";
    						}


    					} catch (Exception e) {
    						ipAddress = ipAddress + "Não foi possível obter os endereços de IP" + "\r\n";
    						Log.insert(22,"Erro na detecção do hardware: Erro nos endereços de IP: \n" + Util.exeptionToString(e));
    					}finally{
    						// Written after every qualifying interface with the running total, so
    						// the last write holds all addresses. If no interface qualifies, IP
    						// LOCAL keeps its earlier value.
    						Config.set("IP LOCAL", ipAddress);
    					}
    				}

    			}

    			try {

    				processador = si.getHardware().getProcessor().getProcessorIdentifier().getName();

    			} catch (Exception e) {
    				processador = "Não foi possível obter o processador.";
    				Log.insert(22,"Erro na detecção do hardware: Erro nao foi possível obter o processador: \n" + Util.exeptionToString(e));
    			} finally {
    				Config.set("PROCESSADOR", processador);
    			}

    			//Bits do sistema operacional (1 em caso de erro)
    			try {

    				bits = si.getOperatingSystem().getBitness();

    			} catch (Exception e) {
    				bits = 1;
    				Log.insert(22,"Erro na detecção do hardware: Erro nao foi possível obter os bits do processador: \n" + Util.exeptionToString(e));
    			}finally{
    				Config.set("BITS", String.valueOf(bits));
    			}

    			//Memoria
    			try {

    				// Dividing by 1,000,000 gives decimal megabytes truncated toward zero, e.g.
    				// 8,589,934,592 bytes becomes 8589 MB.
    				memoriaRAMTotal = si.getHardware().getMemory().getTotal() / (1000 * 1000);
    				strMemoriaRAMTotal = memoriaRAMTotal + " MB";

    			} catch (Exception e) {
    				strMemoriaRAMTotal = "Não foi possível obter os dados de uso de memoria RAM.";
    				Log.insert(22,"Erro na detecção do hardware: Erro nao foi possível obter os dados de memória RAM: \n" + Util.exeptionToString(e));
    			} finally {
    				Config.set("MEMORIA", strMemoriaRAMTotal);
    			}

    			//Memoria
    			try {

    				// Uses the same decimal, truncated unit as the total, so both memory fields
    				// are directly comparable.
    				memoria_disponivel = si.getHardware().getMemory().getAvailable() / (1000 * 1000);
    				strMemoriaRAMDisponivel = memoria_disponivel + " MB";

    			} catch (Exception e) {
    				strMemoriaRAMDisponivel = "Não foi possível obter os dados de uso de memoria RAM disponivel.";
    				Log.insert(22,"Erro na detecção do hardware: Erro nao foi possível obter os dados de memória RAM disponivel: \n" + Util.exeptionToString(e));
    			} finally {
    				Config.set("MEMORIA DISPONIVEL", strMemoriaRAMDisponivel);
    			}


    			//Recupera o valor do banco interno
    			nomeEstacao = Config.get("NOME ESTACAO");
    			ipAddress = Config.get("IP LOCAL");
    			processador = Config.get("PROCESSADOR");
    			strBits = Config.get("BITS");
    			strMemoriaRAMTotal = Config.get("MEMORIA");
    			strMemoriaRAMDisponivel = Config.get("MEMORIA DISPONIVEL");


    			// With an empty code nothing is sent and the cycle goes straight to its sleep.
    			if(codigo.length() > 0){

            		Boolean tentar = true;

            		//responsável em tentar executar a lógica até que consiga ser executado a transferencia
            		while(tentar){

            			try {

            				String url = "";

        					// Config.debug picks the server; it is separate from the DEBUG string
        					// read at the start.
        					if(Config.debug){
        						url = "http://"+WSConf.DEBUG_IP+"/ws/hardware";
        					}else{
        						url = "http://"+WSConf.WS_IP+"/ws/hardware";
        					}

        					Request.Post(url)
        								.bodyForm(Form.form()

        										.add("usuario", WSConf.WS_USER)
        										.add("senha", WSConf.WS_PWD)
        	                					.add("id", codigo)
        	                					.add("nome_estacao", nomeEstacao)
        	                					.add("so", family)
        	                					.add("cnpj",cnpj)
        	                					.add("nome_conexao",nome_conexao)
        	                					.add("odbc_usuario",usuario)
        	                					.add("odbc_senha",senha)
        	                					.add("versao_erobo",versao_erobo)
        	                					.add("bits_erobo",strBits)
        	                					.add("ip_local", ipAddress)
        	                					.add("processador", processador)
        	                					.add("bits", bits+"")
        	                					.add("memoria", strMemoriaRAMTotal)
        	                					.add("memoria_disponivel", strMemoriaRAMDisponivel)
        	                					.build())
        	                					.execute()
        										.returnContent().toString();

        	                	tentar = false;

            			} catch (Exception e) {
            				tentar = true;
            				Log.insert(22,"Erro ao tentar gravar os dados de hardware no Web Service: \n" + Util.exeptionToString(e));
            				sleep(Constantes.TEMPO_TENTATIVA_HARDWARE);
            			}

            		}

            		if("1".equals(DEBUG)){Log.insert(22, "DEBUG Hardware - Fim da coleta de dados do Hardware");}

    			}

        		sleep(Constantes.TEMPO_TENTATIVA_HARDWARE);

        	} catch (Exception e) {
				Log.insert(14,"Exceção na execução do hardware.java: \n" + Util.exeptionToString(e));
			}
        }
    }

    /**
     * Creates a CONFIG row with an empty value only when none exists for the key, so calling it on
     * every start adds no duplicates.
     */
    public void inicializaCampoBancoLocal(String nomeCampo){
    	if(Dbs.sqlite.get("SELECT  * FROM CONFIG WHERE CHAVE='"+nomeCampo+"'").size()==0){
    		String SQL_INSERT = "INSERT INTO CONFIG (CHAVE,VALOR) VALUES(?,?)";
            Dbs.sqlite.exec(SQL_INSERT, new String[]{nomeCampo,""});
    	}
    }
    
    

}
