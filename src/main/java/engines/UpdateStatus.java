/*
 * Runs a named background thread that reads the service status from one Colecao instance, saves it
 * through that same instance, then sleeps a fixed interval and repeats without end.
 */
package engines;

import e.robot.Constantes;
import e.robot.Log;
import e.robot.gui.Colecao;

import jpkj.Util;

/**
 * 
 * Esta classe foi criada com o propósito de atualizar periodicamente o status do serviço no servidor.
 * @see Colecao#getServiceStatus()
 */
public class UpdateStatus extends Thread{
	
	public UpdateStatus(){
		this.setName("Update Status");
	}

	@Override
	public void run() {
		System.gc();
		Colecao statusServico = new Colecao();
		String statusRobo ;
		// Interruptions in either step are only logged, so this loop never ends on its own.
		while (true){
			statusRobo =  statusServico.getServiceStatus();
	    	
			try {
			 statusServico.salvaStatusServicoWS(statusRobo);
			} catch (InterruptedException ex) {
	            Log.insert(14,"Erro no Update Metadados"+Util.exeptionToString(ex));
				}	    	
	    	try {
				sleep(Constantes.TEMPO_ATUALIZACAO_PROCESSO_STATUS);
			} catch (InterruptedException ex) {
	            Log.insert(14,"Erro na espera da atualização do status do processo."+Util.exeptionToString(ex));
	        }
    	}
	}
}
