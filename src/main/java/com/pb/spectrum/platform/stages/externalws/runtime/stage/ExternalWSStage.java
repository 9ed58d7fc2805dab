/*
 * A dataflow stage that hands each input record to a web service invoker and emits whatever
 * records it returns. updateInterface copies the invoker's model interface (name, options and the
 * first input and output port fields) into the supplied interface. execute streams records from
 * input port 0 to output port 0; setInvoker must be called before either method.
 */
package com.pb.spectrum.platform.stages.externalws.runtime.stage;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DynamicStage;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.annotations.DataflowStage;
import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.stages.externalws.runtime.invoker.WebServiceInvoker;

import java.util.List;

@DataflowStage(isService = false)
public class ExternalWSStage implements DynamicStage
{

    private WebServiceInvoker invoker;

    public void setInvoker(WebServiceInvoker invoker)
    {
        this.invoker = invoker;
    }

    @Override
    public void updateInterface(StageInterface stageInterface)
    {
        assert stageInterface != null : "stageInterface cannot be null";

        // Only port 0 on each side is read and written, and the fields are appended rather than
        // replaced.
        StageInterface modelStageInterface = invoker.getStageInterface();
        stageInterface.setName(modelStageInterface.getName());
        stageInterface.getOptions().addAll(modelStageInterface.getOptions());
        stageInterface.getInputPorts().get(0).getSchema().getFields().addAll(modelStageInterface.getInputPorts().get(0).getSchema().getFields());
        stageInterface.getOutputPorts().get(0).getSchema().getFields().addAll(modelStageInterface.getOutputPorts().get(0).getSchema().getFields());

    }

    @Override
    public void execute(StageContext context)
    {
        assert invoker != null : "invoker cannot be null";

        InputPort inputPort = context.getInputPort(0);
        OutputPort outputPort = context.getOutputPort(0);
        DataMap dataMap;
        // A null read marks the end of input and ends the loop.
        while ((dataMap = inputPort.read()) != null)
        {
            try
            {
                List<DataMap> results = invoker.invoke(dataMap);
                // A null or empty result list writes nothing for this record.
                if(results != null){
                    results.forEach(outputPort::write);
                }
            }
            catch (Exception e)
            {
                // Pass the record on with the failure in its status fields
                dataMap.put("Status","F");
                // An IOException, for example, yields the code "IOException"; the description is
                // null when the exception has no message.
                dataMap.put("Status.Code",e.getClass().getSimpleName());
                dataMap.put("Status.Description",e.getMessage());
                outputPort.write(dataMap);
            }
        }
    }
}
