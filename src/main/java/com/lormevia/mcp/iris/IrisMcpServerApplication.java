/*
 * Boots the Spring application and publishes the tool methods of the IrisNativeTools bean as MCP
 * tool callbacks.
 */
package com.lormevia.mcp.iris;

import com.lormevia.mcp.iris.tool.IrisNativeTools;

import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class IrisMcpServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(IrisMcpServerApplication.class, args);
    }

    @Bean
    public ToolCallbackProvider irisTools(IrisNativeTools irisNativeTools) {
        // The provider reads the tool-annotated methods of the given object and turns each into a
        // callback that the MCP server lists; the test expects six of them.
        return MethodToolCallbackProvider.builder().toolObjects(irisNativeTools).build();
    }
}
