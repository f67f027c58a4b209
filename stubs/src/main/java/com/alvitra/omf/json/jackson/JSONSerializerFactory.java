// Stand-in for the Alvitra platform's JSONSerializerFactory: builds JSONSerializers around Jackson ObjectMappers
// (the platform's type notation is not rebuilt: setJsonNotation and setJsonNotationLevel change nothing).
package com.alvitra.omf.json.jackson;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class JSONSerializerFactory {
    private final List<String> serializersMade = new ArrayList<>();

    public Builder createSerializerDefaultBuilderLazy(String name) {
        return new Builder(name);
    }

    public synchronized List<String> getSerializersMade() {
        return new ArrayList<>(serializersMade);
    }

    public class Builder {
        private final String name;
        private final List<Module> modules = new ArrayList<>();
        private final List<Consumer<ObjectMapper>> mapperConfigurations = new ArrayList<>();

        Builder(String name) {
            this.name = name;
        }

        public Builder apply(Consumer<Builder> configurer) {
            configurer.accept(this);
            return this;
        }

        public void setJsonNotation(JsonNotation notation) {
        }

        public void setJsonNotationLevel(JsonNotationLevel... levels) {
        }

        public void addModule(Module module) {
            modules.add(module);
        }

        public void mapperConfiguration(Consumer<ObjectMapper> configuration) {
            mapperConfigurations.add(configuration);
        }

        public JSONSerializer build() {
            ObjectMapper mapper = new ObjectMapper();
            modules.forEach(mapper::registerModule);
            mapperConfigurations.forEach(configuration -> configuration.accept(mapper));
            synchronized (JSONSerializerFactory.this) {
                serializersMade.add(name);
            }
            return new JSONSerializer(mapper);
        }
    }
}
