/*
 * Background loop that, once every TEMPO_ATUALIZACAO_PROCESSO, refreshes metadata and domain-type
 * settings through Geral and Colecao. It then sends the metadata and the service status to the web
 * service. The status is read at the start of each cycle, before the other calls, and that earlier
 * value is the one sent.
 */
package engines;

import e.robot.Config;
import e.robot.Constantes;
import e.robot.Log;
import e.robot.gui.Colecao;
import e.robot.gui.Geral;

import jpkj.Util;

public class UpdateMetadados extends Thread {

	public UpdateMetadados() {

		setName("Update Metadados");

	}

	@Override
	public void run() {

		// Limpa a memória
		System.gc();

		Config.get("DEBUG").trim();

		// The same Geral and Colecao instances are reused for every cycle.
		Geral update = new Geral();
		Colecao statusServico = new Colecao();

		while (true) {

			String statusRobo = statusServico.getServiceStatus();

			// verifica as configuração de metadados automática
			update.salvaMetaDadosAutomatico();

			// Atualiza o tipo do domínio web
			statusServico.atualizaTipoDominioWeb();

			try {

				// Chama a rotina para salvar o metadados no webservice
				update.salvaMetaDadosWS();

				// salva o status do serviço para o web service
				statusServico.salvaStatusServicoWS(statusRobo);

			} catch (InterruptedException ex) {
				Log.insert(14, "Erro no Update Metadados" + Util.exeptionToString(ex));
			}

			// Aguarda o tempo para o próximo ciclo ser executado
			try {
				// Aguarda conforme configuração da constante
				Thread.sleep(Constantes.TEMPO_ATUALIZACAO_PROCESSO);
			} catch (InterruptedException ex) {
				Log.insert(14, "Erro na espera da atualização do status do processo." + Util.exeptionToString(ex));
			}

		}

	}

}
