/*
 * Background thread that, when "ATUALIZA BD COMPLETO" is not 0, keeps refreshing registration data
 * from the web service and starts an external executable once the configured next-update time has
 * passed. Each outer pass first retries getDadosCadastrais for the configured token up to twenty
 * times and hands a usable reply to atualizaDadosCadastrais. It then reads "PRÓXIMA ATUALIZAÇÃO"
 * from Config. When the contract, domain and update flags all match, it either runs the
 * executable, first waiting for any running copy, or sleeps before checking again.
 */
package engines;

import e.robot.Config;
import e.robot.Constantes;
import e.robot.Log;
import e.robot.gui.Geral;
import e.robot.gui.Main;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import jpkj.Util;

public class AtualizaBdDominioWeb extends Thread{

    public AtualizaBdDominioWeb() {
        this.setName("Atualiza BD Domínio Web");
    }

    public void run() {
        System.gc(); // Executa o Garbage Collector para liberar a memória
        // This thread requires the DEBUG key to exist, because trim on a missing value throws
        // NullPointerException and ends the thread before any work is done.
        String DEBUG = Config.get("DEBUG").trim(); // Verifica se o modo de depuração está ativado (1 para depuração, 0 para modo de produção)
        if ("1".equals(DEBUG)){
            Log.insert(2, "DEBUG Automação e-Robo_DW - Início na Thread do AtualizaBdDominioWeb");
        }

        String proximaAtualizacaoStr = ""; //Inicia variavel proximaAtualizaçãoStr vazia
        //Configuração para conversão de String para LocalDeteTime
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String proximaAtualizacaoValue = Config.get("ATUALIZA BD COMPLETO");
        // parseInt throws on a missing or non-numeric value, which ends the thread. This value is
        // read only once, so 0 disables the thread for the rest of the run, while values other
        // than 0 and 1 enter the loop but never start the executable because of the check further
        // down.
        int valorAtualizacao = Integer.parseInt(proximaAtualizacaoValue);
        if (valorAtualizacao == 0){
            if ("1".equals(DEBUG)) {Log.insert(2,"DEBUG Automação e-Robo_DW - Atualização Automaticamente não Ativada.");}
            return;
        }

        while (true) {
            String dados_cadastrais = ""; //Inicia variavel dados_cadastrais vazia
            //Recebe e salva informaãções existentes no config na variavel token_valor
            String token_valor = Config.get("TOKEN");
            Geral geral = new Geral();

            // When TOKEN is missing or blank, the token step is skipped and the date below is
            // whatever Config already holds.
            if (Config.get("TOKEN") != null && !Config.get("TOKEN").trim().isEmpty()) {
                if ("1".equals(DEBUG)){
                    Log.insert(2,"DEBUG Automação e-Robo_DW - Consulta data da Próxima Atualização.");
                }

                int maxTentativas = 20; // Número máximo de tentativas para obter um token válido
                int tentativas = 0; // Inicia o contador de tentativas

                // Each attempt waits 60 seconds before calling, plus 30 seconds after a failure.
                // Twenty failures therefore take about 20×60 + 19×30 = 1770 seconds before giving
                // up.
                while (tentativas < maxTentativas) {
                    tentativas++;
                    try {
                        try {
                            if ("1".equals(DEBUG)) {Log.insert(2, "DEBUG Automação e-Robo_DW - Aguarda 60 segundos para atualizar a data da Próxima Atualização.");}
                            Thread.sleep(60000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                        dados_cadastrais = geral.getDadosCadastrais(token_valor);

                        // Verifica se a consulta foi bem sucedida
                        if (dados_cadastrais != null && !"Não foi possivel consultar token no WS".equals(dados_cadastrais)) {
                            if ("1".equals(DEBUG)) {Log.insert(2, "DEBUG Automação e-Robo_DW - Token consultado com sucesso na tentativa " + tentativas + ".");}
                           break;
                        } else {Log.insert(14, "Falha ao consultar token. Tentativa " + tentativas);}
                    } catch (Exception e) {Log.insert(14, "Erro ao consultar token na tentativa " + tentativas + ": " + e.getMessage());}

                    if (tentativas < maxTentativas) {
                        try {
                            if ("1".equals(DEBUG)){
                                Log.insert(2, "DEBUG Automação e-Robo_DW - Aguardando 30 segundos antes de tentar novamente...");
                            }
                            // Aguarda 30 segundos antes da próxima tentativa
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                            // The interrupt flag is restored and the retries are abandoned early.
                            Thread.currentThread().interrupt();
                            if ("1".equals(DEBUG)){
                                Log.insert(14, "DEBUG Automação e-Robo_DW - Thread interrompida durante a espera: " + e.getMessage());
                            }
                            break;
                        }
                    }
                }

                // The same test is repeated because the loop also ends after using up all attempts
                // or after an interruption.
                if (dados_cadastrais != null && !"Não foi possivel consultar token no WS".equals(dados_cadastrais)){
                    geral.atualizaDadosCadastrais(dados_cadastrais);// Atualiza os dados cadastrais com a data da próxima atualização
                } else {
                    Log.insert(14, "Não foi possível obter um token válido após " + maxTentativas + " tentativas.");
                }
            }


            proximaAtualizacaoStr = Config.get("PRÓXIMA ATUALIZAÇÃO");
            // The value must match yyyy-MM-dd HH:mm:ss. A missing or differently formatted value
            // throws an exception that is not caught, and that ends the thread.
            LocalDateTime proximaAtualizacao = LocalDateTime.parse(proximaAtualizacaoStr, formatter);
            if ("1".equals(DEBUG)){ Log.insert(2,"DEBUG Automação e-Robo_DW - Data Proxima Atualização - " + proximaAtualizacao);}

            //Data e hora agora do sistema
            LocalDateTime dataAtual = LocalDateTime.now();
            if ("1".equals(DEBUG)) {Log.insert(2,"DEBUG Automação e-Robo_DW - Data Atual - " + dataAtual);}

            //Verifica se é Domínio Web e se esta Ativo Atualiza BD automaticamente
            if (("A".equals(Config.get("STATUS CONTRATO")) && "Web".equals(Config.get("DOMINIO WEB")))  && "1".equals(Config.get("ATUALIZA BD COMPLETO"))){
                if ("1".equals(DEBUG)) {Log.insert(2,"DEBUG Automação e-Robo_DW - Confirmação de Domínio Web e Atualiza BD Ativado.");}

                // The executable runs only once the scheduled time is strictly in the past, and
                // executarComandoCMD blocks until it exits before the next pass refreshes the
                // data.
                if (proximaAtualizacao.isBefore(dataAtual)) {
                    try {
                        if ("1".equals(DEBUG)) {Log.insert(2, "DEBUG Automação e-Robo_DW - Data atual é ANTERIOR à data da Próxima Atualização.");}
                        Log.insert(2, "Iniciado Atualização do Banco de Dados Domínio Automaticamente.");
                        executarComandoCMD();
                    } catch (IOException ex) {
                        Log.insert(14, "Não foi possível executar e-robo_dw.exe. " + Util.exeptionToString(ex));
                    }

                } else { // Caso a data atual seja anterior à data agendada
                    try {if ("1".equals(DEBUG)) {Log.insert(2, "DEBUG Automação e-Robo_DW - Data atual é POSTERIOR à data da Próxima Atualização.");}
                        // While the time has not come, the thread sleeps
                        // TEMPO_ATUALIZA_BD_DOMINIO_WEB before the next pass.
                        Thread.sleep(Constantes.TEMPO_ATUALIZA_BD_DOMINIO_WEB);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            } else { if ("1".equals(DEBUG)){ Log.insert(2,"DEBUG Automação e-Robo_DW - Não é Domínio Web ou Não ativou a Atualização Automática.");}}
        }
    }

    /**
     * Waits in five-minute steps while a process with this name is running, then starts the
     * executable and blocks until it finishes. Interrupted sleeps are only printed, and the
     * running check repeats.
     */
    private static void executarComandoCMD() throws IOException {
        String DEBUG = Config.get("DEBUG").trim();
        if ("1".equals(DEBUG)) {Log.insert(2, "DEBUG Automação e-Robo_DW - Executar Comando CMD do AtualizaBdDominioWeb");}
        //Verificar se o processo "e-robo_dw.exe" já está em execução
        while (Main.isProcessRunning("e-robo_dw.exe")){
            try {
                if ("1".equals(DEBUG)) {Log.insert(2, "DEBUG Automação e-Robo_DW - Processo e-robo_dw.exe ainda em execução. Aguardando 5 minutos...");}
                // Aguarda 5 minutos antes de verificar novamente
                Thread.sleep(300000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } try {
            if ("1".equals(DEBUG)) {Log.insert(2, "DEBUG Automação e-Robo_DW - Processo não está em execução. Iniciando... e-robo_dw.exe");}
            Log.insert(2, "Iniciada execução do e-robo_dw.exe Automaticamente.");

            // Executar o comando CMD
            Process processo = new ProcessBuilder(".\\e-robo_dw.exe").inheritIO().start();

            // waitFor keeps this thread blocked for as long as the executable runs. Failures from
            // start or waitFor are logged rather than thrown.
            processo.waitFor();
            System.gc();
        } catch (IOException | InterruptedException ex) {
            Log.insert(2,"Erro ao executar o e-robo_dw.exe - " + ex);
        }
    }
}
